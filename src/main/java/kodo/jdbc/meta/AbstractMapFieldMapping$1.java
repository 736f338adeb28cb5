package kodo.jdbc.meta;
