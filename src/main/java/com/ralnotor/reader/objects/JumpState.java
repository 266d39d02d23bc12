package com.ralnotor.reader.objects;

/**
 * What the mediators made of one jump.
 */
public class JumpState {
    /** A mediator handled the jump by itself; the other mediators are skipped. */
    public boolean exclusive;
    /** A mediator set the views of the jump. */
    public boolean handled;
}
