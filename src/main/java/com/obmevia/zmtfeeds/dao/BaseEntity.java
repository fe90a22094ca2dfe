package com.obmevia.zmtfeeds.dao;

import java.io.Serializable;

/**
 * A row of a table that a BaseDAO reads and writes.
 */
public abstract class BaseEntity implements Serializable {
}
