package com.welvitro.jsonrpc.review;

/**
 * Interface to combine all kind of locations such as coordinate, line, cell, conversation, etc...
 * Interface does not have any declared methods; it only marks the location types extending it.
 */
public interface Location { }
