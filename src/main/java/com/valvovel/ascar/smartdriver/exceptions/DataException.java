/*
 * Empty checked throwable type that holds only what Throwable itself provides.
 */
package com.valvovel.ascar.smartdriver.exceptions;

public class DataException extends Throwable {}
