package com.ralnotor.reader.ui.components;

import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;

import java.util.Stack;

/**
 * The pages visited: after a handled jump it records the link that the manager stored.
 */
public class History extends Mediator {
    private static History instance;
    private final Stack<JumpLink> links = new Stack<JumpLink>();

    public static synchronized History getInstance() {
        if (instance == null) {
            instance = new History();
        }
        return instance;
    }

    @Override
    public boolean lowLevelJump(JumpLink link, JumpState state) {
        return true;
    }

    @Override
    public void postLowLevelJump() {
        JumpLink link = Manager.getInstance().getLinkFromStorage();
        if (link != null) {
            links.push(link);
        }
    }

    public JumpLink peekCurrent() {
        return links.isEmpty() ? null : links.peek();
    }

    /** Steps back: drops the current page and gives the previous one, or null when there is none. */
    public JumpLink back() {
        if (links.size() < 2) {
            return null;
        }
        links.pop();
        return links.peek();
    }

    @Override
    public void init() {
    }

    @Override
    public void contextReset() {
    }
}
