/*
 * A single shared, mutable set of keyboard options whose public fields other code writes and
 * KeyboardDialog reads. Two static functions turn the numeric keyboard type and return-key codes
 * into Android input types and IME actions.
 */
package com.mz.jix;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

public class KeyboardSettings
{
    /**
     * Created eagerly and never reassigned here, so getInstance always returns this same object
     * and never null.
     */
    private static KeyboardSettings _instance = new KeyboardSettings();

    public static KeyboardSettings getInstance()
    {
        return _instance;
    }
    
	public int keyboardType = 0;
    public int returnKeyboardType = 0;
    /**
     * The constructor body runs after field initializers, so a new instance holds "none" rather
     * than "".
     */
    public String returnKeyboardTypeString = "";
    public float vpx = 0.0f;
    public float vpy = 0.0f;
    public float vpw = 100.0f;
    public float vph = 100.0f;
    public String text = "";
    /**
     * 0 means no length limit in KeyboardDialog's filters.
     */
    public int maxlength = 0;
    public boolean single_line = true;
    public boolean autoCorrect = false;
    public boolean password = false;
    public float r = 0.0f;
    public float g = 0.0f;
    public float b = 0.0f;
    public float a = 1.0f;
    public float fontSize = 12.0f;

    public KeyboardSettings()
    {
        returnKeyboardTypeString = "none";
    }
    
    /**
     * Codes 2, 4 and 8 give a number field, 5 and 6 a phone field, 3 a URI field and 7 an email
     * field. Codes 0, 1 and 9, and any unknown code, give multi-line text.
     */
    public static int IX2AndroidKeyboardType(int ixkbtype, int ixreturntype)
    {
        int result = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;

        switch (ixkbtype)
        {
            case 0:
                {
                    result = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                    break;
                }
            case 1:
                {
                    result = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                    break;
                }
            case 2:
                {
                    result = InputType.TYPE_CLASS_NUMBER;
                    break;
                }
            case 3:
                {
                    result = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
                    break;
                }
            case 4:
                {
                    result = InputType.TYPE_CLASS_NUMBER;
                    break;
                }
            case 5:
                {
                    result = InputType.TYPE_CLASS_PHONE;
                    break;
                }
            case 6:
                {
                    result = InputType.TYPE_CLASS_PHONE;
                    break;
                }
            case 7:
                {
                    result = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                    break;
                }
            case 8:
                {
                    result = InputType.TYPE_CLASS_NUMBER;
                    break;
                }
            case 9:
                {
                    result = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                    break;
                }
            default:
                {
                    break;
                }
        }

        return result;
    }

    /**
     * Codes 1 and 2 give GO, 4 NEXT, 6 SEARCH, 7 SEND and 9 DONE; every other code gives NONE, and
     * with NONE KeyboardDialog installs no action listener.
     */
    public static int IX2AndroidKeyboardOptions (int ixkbtype, int ixreturntype)
    {
        int result = EditorInfo.IME_ACTION_NONE;

        switch (ixreturntype)
        {
        	case 0:
            {
                result = EditorInfo.IME_ACTION_NONE;
                break;
            }
            case 1:
            {
                result = EditorInfo.IME_ACTION_GO;
                break;
            }
            case 2:
            {
                result = EditorInfo.IME_ACTION_GO;
                break;
            }
            case 3:
            {
                result = EditorInfo.IME_ACTION_NONE;
                break;
            }
            case 4:
            {
                result = EditorInfo.IME_ACTION_NEXT;
                break;
            }
            case 5:
            {
                result = EditorInfo.IME_ACTION_NONE;
                break;
            }
            case 6:
            {
                result = EditorInfo.IME_ACTION_SEARCH;
                break;
            }
            case 7:
            {
                result = EditorInfo.IME_ACTION_SEND;
                break;
            }
            case 8:
            {
                result = EditorInfo.IME_ACTION_NONE;
                break;
            }
            case 9:
            {
                result = EditorInfo.IME_ACTION_DONE;
                break;
            }
            case 10:
            {
                result = EditorInfo.IME_ACTION_NONE;
                break;
            }
            default:
            {
                break;
            }
        }
        
        return result;    
    }
}
