package com.galvedor.jdbc;

/** Operational state of the Derby network database server */
public enum DBServerState
{
	UNKNOWN,
	CONNECTABLE,
	CONNECTION_FAILED,
	INVALID_HOST,
	STARTED,
	STARTING,
	START_FAILED,
	STOPPED,
	STOPPING;
}
