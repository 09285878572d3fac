/*
 * Groups the keyboard settings into four value parts: keys, box position, input rules and font.
 * Each part compares field by field in equals and hashCode, so an old and a new part can be
 * compared to see whether anything changed. The copying constructors take an existing
 * configuration and swap one part, or box position and input together, keeping the rest. The
 * no-argument constructor gives the starting values.
 */
package com.mz.jix;

import android.graphics.Color;
import android.graphics.Point;

import java.util.Objects;

/**
 * The keyboard's settings as the engine last set them. Immutable: each setter of KeyboardManager
 * makes a copy with one part replaced, so a changed part is a different object.
 */
class KeyboardConfiguration {
    /**
     * The engine's keyboard type and return-key type, mapped to Android's input type and IME
     * action as KeyboardSettings maps them.
     */
    static final class Keys {
        private final int _ixType;
        private final int _ixReturnKeyType;

        Keys(int ixType, int ixReturnKeyType) {
            _ixType = ixType;
            _ixReturnKeyType = ixReturnKeyType;
        }

        int getIxType() { return _ixType; }
        int getIxReturnKeyType() { return _ixReturnKeyType; }
        /**
         * Both Android values are recomputed on each call from the two stored engine values, and
         * each mapping is handed both of them.
         */
        int getType() { return KeyboardSettings.IX2AndroidKeyboardType(_ixType, _ixReturnKeyType); }
        int getReturnKeyType() { return KeyboardSettings.IX2AndroidKeyboardOptions(_ixType, _ixReturnKeyType); }

        @Override
        public boolean equals(Object o) {
            // Only the two engine values count; the instanceof check also makes a null argument
            // return false.
            return o instanceof Keys && ((Keys) o)._ixType == _ixType && ((Keys) o)._ixReturnKeyType == _ixReturnKeyType;
        }

        @Override
        public int hashCode() { return Objects.hash(_ixType, _ixReturnKeyType); }
    }

    /**
     * The text box on screen, in pixels.
     */
    static final class BoxPosition {
        private final int _x;
        private final int _y;
        private final int _height;
        private final int _width;
        private final boolean _visible;

        /**
         * Height comes before width in the parameters, so arguments given in x, y, width, height
         * order would swap the two without any error.
         */
        BoxPosition(int x, int y, int height, int width, boolean visible) {
            _x = x;
            _y = y;
            _height = height;
            _width = width;
            _visible = visible;
        }

        int getX() { return _x; }
        int getY() { return _y; }
        int getHeight() { return _height; }
        int getWidth() { return _width; }
        boolean isVisible() { return _visible; }
        /**
         * A new Point is made on each call, so the caller may change it without touching this box.
         */
        Point getPosition() { return new Point(_x, _y); }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof BoxPosition)) return false;
            BoxPosition p = (BoxPosition) o;
            // Visibility counts, so hiding the box at the same place and size gives an unequal
            // position.
            return p._x == _x && p._y == _y && p._height == _height && p._width == _width && p._visible == _visible;
        }

        @Override
        public int hashCode() { return Objects.hash(_x, _y, _height, _width, _visible); }
    }

    /**
     * What may be typed: a max length of 0 means no limit.
     */
    static final class Input {
        private final int _maxLength;
        private final boolean _singleLine;
        /**
         * Spell check has no getter here, but it still takes part in equals and hashCode.
         */
        private final boolean _spellCheck;
        private final boolean _password;
        private final boolean _autoCorrect;
        private final boolean _customEmojiBar;

        Input(int maxLength, boolean singleLine, boolean spellCheck, boolean password, boolean autoCorrect, boolean customEmojiBar) {
            _maxLength = maxLength;
            _singleLine = singleLine;
            _spellCheck = spellCheck;
            _password = password;
            _autoCorrect = autoCorrect;
            _customEmojiBar = customEmojiBar;
        }

        int getMaxLength() { return _maxLength; }
        boolean isSingleLine() { return _singleLine; }
        boolean isPassword() { return _password; }
        boolean isAutoCorrect() { return _autoCorrect; }
        boolean isCustomEmojiBar() { return _customEmojiBar; }

        /**
         * The palette button belongs to the custom emoji bar.
         */
        boolean isCustomEmojiPalette() { return _customEmojiBar; }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Input)) return false;
            Input i = (Input) o;
            return i._maxLength == _maxLength && i._singleLine == _singleLine && i._spellCheck == _spellCheck
                    && i._password == _password && i._autoCorrect == _autoCorrect && i._customEmojiBar == _customEmojiBar;
        }

        @Override
        public int hashCode() { return Objects.hash(_maxLength, _singleLine, _spellCheck, _password, _autoCorrect, _customEmojiBar); }
    }

    /**
     * Text colour from the engine's 0 to 1 components, opaque; an empty typeface name means the
     * default font.
     */
    static final class Font {
        private final float _size;
        private final int _argb;
        /**
         * Alignment has no getter, but it still counts in equality.
         */
        private final int _align;
        private final boolean _bold;
        private final String _name;

        Font(float size, float red, float green, float blue, int align, boolean bold, String name) {
            _size = size;
            // Each component is scaled to 0..255 and rounded, and alpha is fixed at 255. For
            // example, 0.5 gives Math.round(127.5) = 128 and 1.0 gives 255.
            _argb = Color.argb(255, Math.round(red * 255), Math.round(green * 255), Math.round(blue * 255));
            _align = align;
            _bold = bold;
            // A null name becomes "", so equals can call _name.equals without a null check.
            _name = name == null ? "" : name;
        }

        float getSize() { return _size; }
        int getARGB() { return _argb; }
        boolean isBold() { return _bold; }
        String getName() { return _name; }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Font)) return false;
            Font f = (Font) o;
            // Size is compared with ==, so 12.0 and 12.0001 count as different fonts.
            return f._size == _size && f._argb == _argb && f._align == _align && f._bold == _bold && f._name.equals(_name);
        }

        @Override
        public int hashCode() { return Objects.hash(_size, _argb, _align, _bold, _name); }
    }

    private final Keys _keys;
    private final BoxPosition _boxPosition;
    private final Input _input;
    private final Font _font;

    KeyboardConfiguration() {
        // Starts with keyboard and return-key type 0, a hidden zero-size box, single-line input
        // with no length limit and every other option off. The font is 12, opaque black, regular
        // weight, with the default typeface.
        this(new Keys(0, 0), new BoxPosition(0, 0, 0, 0, false), new Input(0, true, false, false, false, false),
                new Font(12.0f, 0, 0, 0, 0, false, ""));
    }

    /**
     * The non-private constructors all end here, so all four parts are always set.
     */
    private KeyboardConfiguration(Keys keys, BoxPosition boxPosition, Input input, Font font) {
        _keys = keys;
        _boxPosition = boxPosition;
        _input = input;
        _font = font;
    }

    /**
     * The other three parts are shared with from rather than copied. Since each part is immutable,
     * neither configuration can change the other.
     */
    KeyboardConfiguration(KeyboardConfiguration from, Keys keys) {
        this(keys, from._boxPosition, from._input, from._font);
    }

    KeyboardConfiguration(KeyboardConfiguration from, BoxPosition boxPosition) {
        this(from._keys, boxPosition, from._input, from._font);
    }

    /**
     * The only constructor that replaces two parts at once: box position and input change
     * together.
     */
    KeyboardConfiguration(KeyboardConfiguration from, BoxPosition boxPosition, Input input) {
        this(from._keys, boxPosition, input, from._font);
    }

    KeyboardConfiguration(KeyboardConfiguration from, Font font) {
        this(from._keys, from._boxPosition, from._input, font);
    }

    Keys getKeys() { return _keys; }
    BoxPosition getBoxPosition() { return _boxPosition; }
    Input getInput() { return _input; }
    Font getFont() { return _font; }
}
