/*
 * Holds one graph node's drawing state: the inherited Point x and y are the node box's top-left
 * corner in unscaled coordinates, kept with the node object, a size and a user object.
 */
package com.belridex.ide.visual;

import java.awt.Dimension;
import java.awt.Point;

/**
 * Provides actor-related context to the GraphUI interface.
 */
public class ActorInfo
	extends Point
{
	final Object actor;

	Object _userObject;

	public Dimension size = new Dimension();

	public ActorInfo(Object actor)
	{
		this.actor = actor;
	}

	public Object getActor()
	{
		return actor;
	}

	public Dimension getSize()
	{
		return size;
	}

	public void setSize(Dimension d)
	{
		size = d;
	}

	public Object getUserObject()
	{
		return _userObject;
	}

	public void setUserObject(Object o)
	{
		_userObject = o;
	}
}
