package kodo.jdbc.integration.jbuilder;
