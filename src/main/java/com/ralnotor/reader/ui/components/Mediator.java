package com.ralnotor.reader.ui.components;

import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;

/**
 * A part of the reader that takes part in jumps: it sets the views of the links it handles.
 */
public abstract class Mediator {
    /** Handles the link; true when the mediator took part in the jump. */
    public abstract boolean lowLevelJump(JumpLink link, JumpState state);

    public abstract void init();

    /** Called when the manager gets a new context. */
    public abstract void contextReset();

    /** Called after a handled jump in which this mediator took part. */
    public void postLowLevelJump() {
    }
}
