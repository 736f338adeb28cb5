package com.belridex.manage;

import java.awt.Dimension;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 *
 * Creates a tabbed pane of statistics for a Manager.  This component provides
 * graphical displays for statistics in a convenient tabbed format. Each
 * watchable is placed in its own tab. Each statistic within that watchable is
 * then rendered as a time-series graph. The set of statistics includes all of
 * the existing watchables within that manager before this panel was added to
 * the manager as well as all the registered watchables after this panel was
 * added as a ManagerListener.
 *
 * @nojavadocs
 *
 */

public class StatisticTabbedPane extends JTabbedPane implements ManagerListener
{

    /**
     * Constructs a StatisticTabbedPane for the given Manager.
     */
    public StatisticTabbedPane(Manager managerInstance)
    {
        super();

        setPreferredSize(new Dimension(500, 300));

        managerInstance.addListener(this);
        addWatchables(managerInstance.getWatchables());
    }

    public StatisticTabbedPane(HashMap watchables)
    {
        super();

        setPreferredSize(new Dimension(500, 300));

        addWatchables(watchables);
    }

    /**
     * Walks through a map of Watchables keyed by name, adding a graphical
     * tab for each watchable.
     */
    private void addWatchables(HashMap watchables)
    {
        Iterator watchIter = watchables.entrySet().iterator();
        while (watchIter.hasNext())
        {
            Map.Entry entry = (Map.Entry) watchIter.next();

            Watchable watchable = (Watchable) entry.getValue();
            String watchname = (String) entry.getKey();

            addStatGraph(watchname, watchable);
        }
    }

    /**
     * Add a graphical tab for the given watchable. Add a listener for each
     * statistic to graph the value change. Add a listener for the watchable
     * in case new statistics are added dynamically.
     */
    private void addStatGraph(String watchname,
                              Watchable watchable)
    {
        Collection stats = watchable.getStatistics();

        TimeSeriesCollection dataset = new TimeSeriesCollection();

        JFreeChart chart = ChartFactory.createTimeSeriesChart(
            "Monitored Statistics: " + watchname,
            "Time",
            "Value",
            dataset,
            true, true, false);

        chart.setAntiAlias(false);

        Iterator i = stats.iterator();

        while(i.hasNext())
        {
            Statistic stat = (Statistic)i.next();

            // Every series is keyed by Millisecond, so each point is bucketed to the millisecond
            // of its event time. The class object is looked up once and cached in
            // millisecondClass.
            TimeSeries ts = new TimeSeries(watchname + ": " + stat.getDescription(), (millisecondClass == null) ? (millisecondClass = classForName("org.jfree.data.time.Millisecond")) : millisecondClass);
            dataset.addSeries(ts);

            // Only an XYPlot exposes the range axis and renderer. Each statistic overwrites the
            // axis label and possibly the renderer, so the last statistic processed wins for the
            // whole chart.
            if (chart.getPlot() instanceof XYPlot)
            {
                ((XYPlot)chart.getPlot()).getRangeAxis()
                    .setLabel(stat.getOrdinateDescription());

                // Draw style 1 installs a StandardXYItemRenderer of type 1 with time-series
                // tooltips for every series on the chart, not only for this statistic.
                if (stat.getDrawStyle() == 1)
                {
                    ((XYPlot)chart.getPlot()).setRenderer(
                        new StandardXYItemRenderer(1,
                                                   StandardXYToolTipGenerator.getTimeSeriesInstance(), null));
                }
            }

            // The listener is attached after the series joins the dataset, so the first event
            // always finds a plotted series.
            stat.addListener(new GraphingStatListener(stat, chart, ts));
        }

        // Statistics added to the watchable later get their own series on this same chart through
        // this listener.
        watchable.addListener(new GraphingWatchableListener(chart,
                                         dataset,
                                         watchname));

        ChartPanel chartPanel = new ChartPanel(chart);
        chartPanel.setPreferredSize(new Dimension(500, 300));
        // Zoom is enabled on the time axis only; the value axis is left as is.
        chartPanel.setMouseZoomable(true, false);

        // The tab title is the watchable name, so two watchables with the same name produce two
        // tabs with identical titles.
        add(watchname, chartPanel);
    }

    /**
     * Lazily filled by the first series created; the check and the assignment are not
     * synchronized.
     */
    static Class millisecondClass;

    /**
     * The GraphingStatListener renders a graphical plot for the specified
     * statistic. The StatisticListener will be added to the Statistic
     * so when the statistic is changed the graphical representation will
     * be updated accordingly.
     */
    private class GraphingStatListener implements StatisticListener
    {
        JFreeChart chart;
        TimeSeries ts;
        Statistic stat;

        public GraphingStatListener(Statistic stat, JFreeChart chart,
                                    TimeSeries ts)
        {
            this.chart = chart;
            this.ts = ts;
            this.stat = stat;
        }

        /**
         * Each event adds or replaces the point at its own millisecond, so two events in the same
         * millisecond leave only the later value.
         */
        public void statisticChanged(StatisticEvent e)
        {
            Millisecond msec = new Millisecond(new Date(e.getTime()));

            // Draw style 2 plots as steps. The first point has no earlier value to hold, so it is
            // added directly.
            if ((stat.getDrawStyle() == 2) &&
                (ts.getItemCount() > 0))
            {
                synchronized (ts)
                {
                    // This is the millisecond right after the last stored point.
                    RegularTimePeriod rtp = ts.getNextTimePeriod();

                    // Hold the last value up to the new point so the line steps
                    if (rtp.getFirstMillisecond() < msec.getFirstMillisecond())
                    {
                        Number lastValue = ts.getValue(ts.getItemCount() - 1);
                        ts.addOrUpdate(msec.previous(), lastValue);
                    }

                    ts.addOrUpdate(msec, new Double(e.getValue()));
                }
            }
            else
            {
                ts.addOrUpdate(msec, new Double(e.getValue()));
            }

        }
    }

    /**
     * The WatchableListener is used to dynamically detect new statistics as
     * they are added to the Watchable of concern.
     */
    private class GraphingWatchableListener implements WatchableListener
    {
        JFreeChart chart;
        TimeSeriesCollection dataset;
        String watchname;

        public GraphingWatchableListener(JFreeChart chart,
                                         TimeSeriesCollection dataset,
                                         String watchname)
        {
            this.chart = chart;
            this.dataset = dataset;
            this.watchname = watchname;
        }

        public void watchableChanged(WatchableEvent e)
        {
            Statistic stat = e.getStatistic();

            // This label joins the name with ":" and no space, unlike the ": " used for series
            // created at tab construction.
            TimeSeries ts = new TimeSeries(watchname + ":" + stat.getDescription(), (millisecondClass == null) ? (millisecondClass = classForName("org.jfree.data.time.Millisecond")) : millisecondClass);
            dataset.addSeries(ts);

            // The listener is added before the renderer and axis label change here, which is the
            // reverse of the order used in addStatGraph.
            stat.addListener(new GraphingStatListener(stat, chart, ts));

            if (chart.getPlot() instanceof XYPlot)
            {
                ((XYPlot)chart.getPlot()).getRangeAxis()
                    .setLabel(stat.getOrdinateDescription());

                if (stat.getDrawStyle() == 1)
                {
                    ((XYPlot)chart.getPlot()).setRenderer(
                        new StandardXYItemRenderer(1,
                                                   StandardXYToolTipGenerator.getTimeSeriesInstance(), null));
                }
            }
        }
    }

    /**
     * Dynamically updates the DateAxis every second to keep the graphic
     * current with respect to the passage of time.
     *
     */
    private static class DomainRangeUpdater extends Thread
    {
        private DateAxis axis = null;
        private boolean closeRequested = false;
        private final StatisticTabbedPane owner;

        DomainRangeUpdater(StatisticTabbedPane owner, DateAxis axis)
        {
            super();

            this.owner = owner;
            this.axis = axis;
            // The axis starts showing the last 20 seconds (20 * 1000 ms) up to now.
            Date mindate = new Date(System.currentTimeMillis() - (20 * 1000));
            this.axis.setRange(mindate, new Date());
        }

        void close()
        {
            closeRequested = true;
        }

        public void run()
        {
            // closeRequested is not volatile, so this loop may not see close() promptly. An
            // interrupt is swallowed and the loop keeps going.
            while (!closeRequested)
            {
                try
                {
                    Thread.sleep(1000);

                    Date mindate = new Date(System.currentTimeMillis() - (20 * 1000));
                    axis.setRange(mindate, new Date());
                }
                catch (InterruptedException e)
                {
                }
            }
        }
    }

    /**
     * Listen for events from the Manager.
     */
    public void watchableRegistered(ManagerEvent e)
    {
        // The watchable is looked up now on the notifying thread, but the tab is built later on
        // the Swing event thread.
        Runnable graphAdder = new GraphAddRunner(e.getName(),
                                                 e.getManager().getWatchable(e.getName()));

        SwingUtilities.invokeLater(graphAdder);

    }

    /**
     * Simple Runnable duty class to add a graph to the StatisticTabbedPane.
     */
    public class GraphAddRunner implements Runnable
    {
        String watchname;
        Watchable watchable;

        public GraphAddRunner(String watchname, Watchable watchable)
        {
            this.watchname = watchname;
            this.watchable = watchable;
        }

        public void run()
        {
            addStatGraph(watchname, watchable);
        }
    }


    /**
     * Loads a class by name, turning a missing class into a
     * NoClassDefFoundError.
     */
    static Class classForName(String className)
    {
        try
        {
            // Any ClassNotFoundException becomes a NoClassDefFoundError, an unchecked error that
            // callers are not forced to handle.
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }


}
