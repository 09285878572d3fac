package com.mz.jix;

/**
 * The keyboard's height on screen and the text's line count. Immutable: the updates return a new
 * status.
 */
final class KeyboardStatus {
    static final KeyboardStatus DEFAULT = new KeyboardStatus(0, 0);

    private final int _height;
    private final int _lineCount;

    private KeyboardStatus(int height, int lineCount) {
        _height = height;
        _lineCount = lineCount;
    }

    int getHeight() { return _height; }
    int getLineCount() { return _lineCount; }

    KeyboardStatus updateHeight(int height) { return new KeyboardStatus(height, _lineCount); }
    KeyboardStatus updateLineCount(int lineCount) { return new KeyboardStatus(_height, lineCount); }
}
