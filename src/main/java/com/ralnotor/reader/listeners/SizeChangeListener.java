package com.ralnotor.reader.listeners;

/**
 * Told of changes of the screen size and of the button size.
 */
public interface SizeChangeListener {
    void sizeChanged(int newWidth, int newHeight);

    void buttonSizeChanged(int size);
}
