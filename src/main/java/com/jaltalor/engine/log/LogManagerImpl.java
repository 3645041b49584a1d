/*
 * Declares LogManager as implemented while adding no members of its own.
 */
package com.jaltalor.engine.log;

import com.jaltalor.manager.LogManager;

public class LogManagerImpl  implements LogManager{}
