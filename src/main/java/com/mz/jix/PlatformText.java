/*
 * Turns strings into measured text boxes and into ARGB pixel buffers for OpenGL textures, using
 * Android's text layout classes. Every path goes through the same steps. First forceFixupFont
 * builds a TextPaint from a font family, which LazyFontInitialization loads once and caches. Then
 * getAttributedFinalString applies case, letter spacing, ellipsizing and emoji font spans.
 * Measuring methods lay the result out with StaticLayout and return sizes. The texture methods lay
 * it out with DynamicLayout, draw fill, stroke, gradient and shadow passes onto one Bitmap, and
 * copy its pixels into a TextureData. copyTextureToStream writes such pixels behind an 18-byte
 * image header.
 */
package com.mz.jix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.graphics.Xfermode;
import android.opengl.GLES10;
import android.os.Build;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.Layout.Alignment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ScaleXSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;

import com.mz.jix.report.CrashReporter;

import io.sentry.core.Sentry;
import io.sentry.core.SentryEvent;
import io.sentry.core.SentryLevel;
import io.sentry.core.protocol.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.Character.UnicodeBlock;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class handles native-related text utils like text measurement and text texture generation.
 */
class PlatformText {

	/**
	 * Key under which copyTextureToStream stores a failure's stack trace with CrashReporter.
	 */
	static final private String 	kCrashKeyPlatformText = "PlatformText";
	/**
	 * System font paths read once by LazyFontInitialization; they supply the regular and bold
	 * fallback typefaces whenever no custom family is given or found.
	 */
	static final private String 	kDroidSansPath = "/system/fonts/DroidSans.ttf";
	static final private String 	kDroidSansBoldPath = "/system/fonts/DroidSans-Bold.ttf";
	/**
	 * Family name resolved through getCustomFont like any custom font, so the file looked up is
	 * customemoji-regular.ttf, then customemoji-regular.otf.
	 */
	static final private String		kCustomEmojiFont = "customemoji-regular";
	/**
	 * Anti-aliasing is set on every TextPaint at construction in forceFixupFont.
	 */
	static final private int 		kPaintFlags = Paint.ANTI_ALIAS_FLAG;
	static final private boolean 	kTextRectDebug = false;
	
	/**
	 * The four font-size and scale pairs mark the ends of the line that addSpacing evaluates: at
	 * size 22 the slope and intercept give about 0.18, and at size 64 they give about 0.06.
	 */
	static final private float		LETTER_SPACING_ANDR_TO_IOS_SMALL_FONT_SIZE = 22f;
	static final private float		LETTER_SPACING_ANDR_TO_IOS_LARGE_FONT_SIZE = 64f;
	
	static final private float		LETTER_SPACING_ANDR_TO_IOS_SMALL_SCALE_FACTOR = 0.18f;
	static final private float		LETTER_SPACING_ANDR_TO_IOS_LARGE_SCALE_FACTOR = 0.06f;
	
	/**
	 * Scale factor for letter spacing is SLOPE * fontSize + INTERCEPT; it reaches zero at about
	 * size 85, above which addSpacing adds no spacing.
	 */
	static final private float		LETTER_SPACING_ANDR_TO_IOS_SLOPE = -0.002857143f;
	static final private float		LETTER_SPACING_ANDR_TO_IOS_INTERCEPT = 0.24285716f;
	
	//<jix.CaseStyleDefs>
	static private class CaseStyle
	{
		/**
		 * Case codes compared against the caseStyle argument in getAttributedFinalString; any
		 * unknown value falls through to CASE_NONE.
		 */
		static final public int CASE_NONE = 0;
		static final public int CASE_UPPERCASE = 1;
		static final public int CASE_LOWERCASE = 2;
		static final public int CASE_CAPITALIZE = 3;
	}
	//</jix.CaseStyleDefs>

	//<jix.EllipsizeModeDefs>
	static private class EllipsizeMode
	{
		/**
		 * Ellipsize codes read by getAttributedFinalString; ELLIPSIZE_NONE or a zero width
		 * disables truncation, and unknown nonzero values truncate at the end.
		 */
		static final public int ELLIPSIZE_NONE = 0;
		static final public int ELLIPSIZE_START = 1;
		static final public int ELLIPSIZE_MIDDLE = 2;
		static final public int ELLIPSIZE_END = 3;
	}
	//</jix.EllipsizeModeDefs>
	
	//<jix.StrokeStyleDefs>
	static private class StrokeStyle
	{
		/**
		 * Stroke placement codes: INNER clips the stroke to existing glyph pixels, MIDDLE centers
		 * it on the outline, and OUTER redraws the fill over its inner half.
		 */
		static final public int STROKE_INNER = 0;
		static final public int STROKE_MIDDLE = 1;
		static final public int STROKE_OUTER = 2;
	}
	//</jix.StrokeStyleDefs>
	
	//<jix.TextAttributeTypeDefs>
	static private class TextAttributeType
	{
		/**
		 * Attribute codes used by applyTextAttributes; entries with any other value are skipped
		 * without error.
		 */
		static final public int TEXTATTR_BACKGROUND_COLOR = 0;
		static final public int TEXTATTR_COLOR = 1;
		static final public int TEXTATTR_BOLD = 2;
		static final public int TEXTATTR_ITALICS = 3;
		static final public int TEXTATTR_UNDERLINED = 4;
	}
	//</jix.TextAttributeTypeDefs>


	private static native boolean nativeIsContentAvailable(String res);
	
	/**
	 * Returns the bytes of a bundled resource; getCustomFont treats a null result as a failed load
	 * and does not cache it.
	 */
	private static native byte[] nativeLoadContent(String res);
	
	/**
	 * Extra width for italic overhang is ceil(textSize * 0.2); at size 30 that adds 6 pixels.
	 */
	private static final float ITALICS_EPSILON_MULTIPLIER = 0.2f;
	/**
	 * Letter spacing at or below this value is treated as none, so addSpacing returns the text
	 * unchanged.
	 */
	private static final float LETTER_SPACING_THRESHOLD = 0.001f;

	/**
	 * Holder class whose static initializer runs on first use, so the system font files are only
	 * read when text is first measured or drawn.
	 */
	static class LazyFontInitialization
	{
		static final Typeface font;
		static final Typeface boldFont;
		/**
		 * Cached emoji typeface; stays null until a lookup succeeds, so a failed lookup is retried
		 * on the next call.
		 */
		static private Typeface customEmojiFont = null;
		/**
		 * Family name to typeface cache shared by all lookups. A stored null records a missing
		 * font, and containsKey is checked first so that miss is returned without touching native
		 * content again.
		 */
		static private HashMap<String, Typeface> typefaceCache = new HashMap<String, Typeface>();
		
		static
		{
			font = Typeface.createFromFile(kDroidSansPath);
			boldFont = Typeface.createFromFile(kDroidSansBoldPath);
		}
		
		/**
		 * Returns the cached emoji typeface, otherwise resolves it through getCustomFont, which
		 * caches a missing file as null.
		 */
		static Typeface getCustomEmojiFont()
		{
			if (customEmojiFont != null)
			{
				return customEmojiFont;
			}
			else
			{
				customEmojiFont = LazyFontInitialization.getCustomFont(kCustomEmojiFont);
				return customEmojiFont;
			}
		}
		
		/**
		 * Looks up a font family in the cache, otherwise finds familyName.ttf or familyName.otf
		 * among the native resources. The bytes are copied once into the app's files directory and
		 * a Typeface is built from that file. Only a successful load or a confirmed missing file
		 * is cached; a null load or an exception returns null uncached, so the next call tries
		 * again.
		 */
		static Typeface getCustomFont(String familyName)
		{
			if (LazyFontInitialization.typefaceCache.containsKey(familyName))
			{
				return typefaceCache.get(familyName);
			}
			else
			{
				// .ttf is tried before .otf, so when both exist the .ttf always wins.
				String filename = familyName + ".ttf";
				boolean exists = nativeIsContentAvailable(filename);
				if (!exists)
				{
					filename = familyName + ".otf";
					exists = nativeIsContentAvailable(filename);
				}
				if (!exists)
				{
					LazyFontInitialization.typefaceCache.put(familyName, null); // remember the miss
					return null;
				}
				
				byte[] fontData = nativeLoadContent(filename);
				if (fontData != null)
				{
					File externalFile = null;
					try
					{
						// An existing copy in the files directory is reused as is; its contents
						// are not compared with the bundled bytes.
						externalFile = new File(Core.getApp().getFilesDir(), filename);
						if (!externalFile.exists())
						{
							Core.logr(filename + " does not exist!");
							try 
							{
								// The stream is only opened when the file is absent, so append
								// mode writes into a fresh file. A FileNotFoundException is logged
								// and execution still reaches createFromFile below.
								FileOutputStream fos = Core.getApp().openFileOutput(filename, Context.MODE_APPEND);
								fos.write(fontData);
								fos.close();
							}
							catch (FileNotFoundException e) 
							{
								e.printStackTrace();
							}				
						}
					}
					catch (Exception e)
					{
						Core.logr("Unabled to load default font - " + filename);
						e.printStackTrace();
						// A partial copy is not kept or cached, so the next call writes it again.
						if (externalFile != null)
							externalFile.delete();
						return null;
					}			
						
					// Typeface is built from the copied file path, not from the byte array, so the
					// copy must exist for this to succeed.
					Typeface tempTypeface = Typeface.createFromFile(externalFile);
					LazyFontInitialization.typefaceCache.put(familyName, tempTypeface);
					return tempTypeface;
				}
			}
			return null;
		}
		
	}

	/**
	 * Puts the custom emoji typeface on each character pair whose code point lies in Supplementary
	 * Private Use Area-A (U+F0000 to U+FFFFF). The bound length - 1 guarantees the low surrogate
	 * at i + 1 exists. The span covers i to i + 2, and i++ skips that low surrogate.
	 */
	static void fixCustomEmojiFont(SpannableStringBuilder sb)
	{
		for (int i = 0; i < sb.length() - 1; i++)
		{
			if (UnicodeBlock.of(sb.toString().codePointAt(i)) == UnicodeBlock.SUPPLEMENTARY_PRIVATE_USE_AREA_A)
			{
				CustomTypefaceSpan emojiSpan = new CustomTypefaceSpan(LazyFontInitialization.getCustomEmojiFont());
				sb.setSpan(emojiSpan, i, i + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				i++;
			}
		}
	}

	/**
	 * Applies spans from four parallel arrays: entry i covers attributeTypes[i] over
	 * startCharIdxs[i] for numChars[i] characters. For example, start 2 with count 3 covers
	 * indexes 2, 3 and 4 of sb. Every array must be at least as long as attributeTypes. colors[i]
	 * is read only for the two color types.
	 */
	private static void applyTextAttributes(SpannableStringBuilder sb, int[] attributeTypes, int[] startCharIdxs, int[] numChars, int[] colors)
	{
		for (int i = 0; i < attributeTypes.length; i++)
		{
			int attrType = attributeTypes[i];
			switch (attrType)
			{
			case TextAttributeType.TEXTATTR_BACKGROUND_COLOR:
				{
				BackgroundColorSpan bgColorSpan = new BackgroundColorSpan(colors[i]);
				sb.setSpan(bgColorSpan, startCharIdxs[i], startCharIdxs[i] + numChars[i], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
				}
				break;
			case TextAttributeType.TEXTATTR_COLOR:
				{
				ForegroundColorSpan fgColorSpan = new ForegroundColorSpan(colors[i]);
				sb.setSpan(fgColorSpan, startCharIdxs[i], startCharIdxs[i] + numChars[i], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
				}
				break;
			case TextAttributeType.TEXTATTR_BOLD:
				{
				StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
				sb.setSpan(boldSpan, startCharIdxs[i], startCharIdxs[i] + numChars[i], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 			
				}
				break;
			case TextAttributeType.TEXTATTR_ITALICS:
				{
				StyleSpan italicsSpan = new StyleSpan(Typeface.ITALIC);
				sb.setSpan(italicsSpan, startCharIdxs[i], startCharIdxs[i] + numChars[i], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				break;
			case TextAttributeType.TEXTATTR_UNDERLINED:
				{
				UnderlineSpan underlinedSpan = new UnderlineSpan();
				sb.setSpan(underlinedSpan, startCharIdxs[i], startCharIdxs[i] + numChars[i], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
				}
				break;
			}
		}
	}
	
	/**
	 * Widens letter spacing by putting a no-break space between every pair of characters and
	 * shrinking or stretching those spaces with ScaleXSpan. For example, "abc" becomes a, space,
	 * b, space, c, with the spaces at indexes 1 and 3. At letterSpacing 2 and size 22 each space
	 * is drawn at 2 * 0.18 = 0.36 of its width. The tp argument is not read here.
	 */
	private static SpannableStringBuilder addSpacing(String string, float letterSpacing, TextPaint tp, int fontSize)
	{
		if (letterSpacing <= LETTER_SPACING_THRESHOLD)
		{
			return new SpannableStringBuilder(string);
		}
		
		float fontSizeF = fontSize;
		// Linear scale by font size. Size 10 gives about 0.214, and sizes 64 to 85 are clamped to
		// the large factor 0.06. Above about 85 the factor is negative and spacing is skipped
		// entirely.
		float scaleFactor = (LETTER_SPACING_ANDR_TO_IOS_SLOPE * fontSizeF) + LETTER_SPACING_ANDR_TO_IOS_INTERCEPT;
		if (scaleFactor < 0)
		{
			return new SpannableStringBuilder(string);
		}
		else if (fontSizeF > LETTER_SPACING_ANDR_TO_IOS_LARGE_FONT_SIZE)
		{
			scaleFactor = LETTER_SPACING_ANDR_TO_IOS_LARGE_SCALE_FACTOR;
		}
		StringBuilder sb = new StringBuilder();
	    for (int z = 0, strLen = string.length(); z < strLen; z++) 
	    {
	        sb.append(string.charAt(z));
	        if ((z + 1) < strLen) 
	        {
	            sb.append("\u00A0");
	        } 
	    }
		SpannableStringBuilder result = new SpannableStringBuilder(sb.toString());
		// True for any non-empty string; an empty input skips span creation and returns an empty
		// builder.
		if (sb.toString().length() > 0.01f)
		{
		    int max = sb.toString().length();
		    // Odd indexes are exactly the inserted no-break spaces, so only the gaps are scaled
		    // and the original characters keep their width.
		    for (int i = 1; i < max; i += 2) 
		    {
		        result.setSpan(new ScaleXSpan(letterSpacing * scaleFactor), i, i + 1, Spannable.SPAN_POINT_MARK); 
		    } 
		}
		return result;
	}
	
	/**
	 * Case-insensitive runs of ASCII letters; any other character ends a run.
	 */
	static private Pattern CapitalizePattern = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE);

	/**
	 * Uppercases the first letter of every ASCII letter run and lowercases the rest, using the
	 * default locale. For example, "hELLO wORLD" becomes "Hello World", and "o'neil" becomes
	 * "O'Neil" because the apostrophe starts a new run.
	 */
	private static String capitalize(String source) {
		final StringBuffer sb = new StringBuffer();
		final Matcher m = CapitalizePattern.matcher(source);
		while (m.find()) {
			m.appendReplacement(sb,
					m.group(1).toUpperCase(Locale.getDefault())
							+ m.group(2).toLowerCase(Locale.getDefault()));
		}
		return m.appendTail(sb).toString();
	}
	
	/**
	 * Builds the final styled text in a fixed order: case conversion, letter spacing, optional
	 * ellipsizing to fixedWidth, then emoji font spans. Spacing comes before ellipsizing so the
	 * truncation measures the widened text. The emoji spans go last so their indexes refer to the
	 * text as it will be laid out.
	 */
	private static SpannableStringBuilder getAttributedFinalString(String string, int fontSize, float letterSpacing, int ellipsizeMode, int fixedWidth, int caseStyle, TextPaint tp)
	{
		String baseString = null;
		
		switch (caseStyle) 
		{
		case CaseStyle.CASE_UPPERCASE:
			// Upper and lower case use the app's current locale from Core, while CASE_CAPITALIZE
			// goes through capitalize, which uses the JVM default locale.
			baseString = string.toUpperCase(Core.getCurrentLocale());
			break;
		case CaseStyle.CASE_LOWERCASE:
			baseString = string.toLowerCase(Core.getCurrentLocale());
			break;
		case CaseStyle.CASE_CAPITALIZE:
			baseString = capitalize(string);
			break;
		default:
		case CaseStyle.CASE_NONE:
			baseString = string;
			break;
		}

		boolean ellipsize = ((ellipsizeMode != EllipsizeMode.ELLIPSIZE_NONE) && fixedWidth != 0);
		
		// Ellipsizing only truncates a single run of text, so newlines become spaces before
		// truncation; without ellipsizing, line breaks are kept.
		String spacedFinalString = ellipsize ? baseString.replace('\n', ' ') : baseString;
		SpannableStringBuilder ssb = addSpacing(spacedFinalString, letterSpacing, tp, fontSize);
		
		if (ellipsize)
		{
			TruncateAt truncationStyle = TruncateAt.END;
			switch (ellipsizeMode) 
			{
			case EllipsizeMode.ELLIPSIZE_START:
				truncationStyle = TruncateAt.START;
				break;
			case EllipsizeMode.ELLIPSIZE_MIDDLE:
				truncationStyle = TruncateAt.MIDDLE;
				break;
			default:
			case EllipsizeMode.ELLIPSIZE_END:
				truncationStyle = TruncateAt.END;
				break;
			}
			// Truncates with tp's metrics to at most fixedWidth pixels and returns a new
			// CharSequence, which is wrapped back into a builder so later spans can be set.
			CharSequence truncatedText = TextUtils.ellipsize(ssb, tp, fixedWidth, truncationStyle);
			ssb = new SpannableStringBuilder(truncatedText);
		}
		
		PlatformText.fixCustomEmojiFont(ssb);
		
		return ssb;
	}
	
	/**
	 * Calculates a StaticLayout's size based on the API level.
	 * @param ssb The SpannableStringBuilder to draw.
	 * @param tp The TextPaint.
	 * @param specifiedWidth The given wrapping width.
	 * @return PointF(width, height)
	 */
	@SuppressWarnings("deprecation")
	private static PointF getStaticLayoutBoxSize(SpannableStringBuilder ssb, TextPaint tp, int specifiedWidth)
	{
		// Both branches build the same layout. Note the argument order differs: the constructor
		// takes multiplier then extra spacing, while setLineSpacing takes extra spacing then
		// multiplier.
		StaticLayout staticLayout = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			staticLayout = new StaticLayout(ssb, tp, specifiedWidth, Alignment.ALIGN_NORMAL,
					1.0f, 0.0f, true);
		} else {
			staticLayout = StaticLayout.Builder
					.obtain(ssb, 0, ssb.length(), tp, specifiedWidth)
					.setAlignment(Alignment.ALIGN_NORMAL)
					.setLineSpacing(0.0f, 1.0f).setIncludePad(true).build();
		}
		float italicsEpsilon = 0.0f;
		if (tp.getTypeface().isItalic())
		{
			float textSize = tp.getTextSize();
			italicsEpsilon = (float) Math.ceil(textSize * ITALICS_EPSILON_MULTIPLIER);
		}
		// Width is the layout's wrapping width rather than the widest line, so the caller's
		// specifiedWidth comes back unchanged apart from the italic overhang.
		return new PointF(staticLayout.getWidth() + italicsEpsilon, staticLayout.getHeight());
	}
	
	/**
	 * Extra box size a shadow needs along one axis: |offset| + blur, raised to 2 * blur when the
	 * offset is smaller than the blur. For example, offset 2 with blur 5 gives 7 + 3 = 10, and
	 * offset 8 with blur 5 gives 13.
	 */
	private static float getDimensionIncreaseByShadow(float offset, float blur)
	{
		float absOffset = Math.abs(offset);
		float dimAdjust = absOffset + blur;
		if (absOffset < blur)
		{
			dimAdjust += (blur - absOffset);
		}
		return dimAdjust;
	}
	
	/**
	 * Calculates a text layout's box size-of-interest taking line padding into account.
	 * @param textLayout The layout to calculate size from.
	 * @return The desired height of the text layout.
	 */
	private static int getHeight(Layout textLayout)
	{
		// Starts from the padded layout height. The two font metric differences remove the
		// include-pad space above the first line's ascent and below the last line's descent. For
		// example, top -30, ascent -28, bottom 8 and descent 7 turn a height of 100 into 97.
		int height = textLayout.getHeight();
		TextPaint tp = textLayout.getPaint();
		FontMetricsInt fmi = tp.getFontMetricsInt();
	
		// accounts for line padding to the top of the ascent
		height += (fmi.top - fmi.ascent);
		
		// accounts for line padding to the bottom of the descent
		height -= (fmi.bottom - fmi.descent);

		return height;
	}
	
	/**
	 * Returns top - ascent, which is zero or negative; the texture code adds it to its canvas
	 * translation so the trimmed top padding is drawn outside the bitmap.
	 */
	private static int getYOffset(Layout textLayout)
	{
		TextPaint tp = textLayout.getPaint();
		FontMetricsInt fmi = tp.getFontMetricsInt();

		return fmi.top - fmi.ascent;
	}
	
	/**
	 * Measurement result: box size in pixels, text offset caused by shadow and stroke, wrapped
	 * line count, and the number of characters past the last line that fits. An instance left at
	 * defaults means nothing could be laid out.
	 */
	private static class BoxLayoutData
	{
		PointF size = new PointF(0.0f, 0.0f);
		PointF textOffset = new PointF(0.0f, 0.0f);
		int lineCount = 0;
		int numCharsCutOff = 0;
	}

	/**
	 * Like getStaticLayoutBoxSize but also reports line count, cut-off characters and shadow/stroke adjustments.
	 */
	private static BoxLayoutData getStaticBoxLayoutData(SpannableStringBuilder ssb, float lineSpacingMult, TextPaint tp, int fixedWidth, ShadowOptions shadowOpt, int strokeStyle, float strokeWidth)
	{
		// getDesiredWidth gives the widest line's width without wrapping, so the layout below
		// never gets more width than the text needs.
		int desiredWidth = (int) Math.ceil(Layout.getDesiredWidth(ssb, 0 , ssb.length(), tp));
		// take the min of the specified width & desired width (may or may not have be truncated)
		int widthToUse = Math.min(fixedWidth, desiredWidth);
		if (widthToUse > 0)
		{
			StaticLayout staticLayout = null;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				staticLayout = new StaticLayout(ssb, tp, widthToUse, Alignment.ALIGN_NORMAL,
						lineSpacingMult, 0.0f, true);
			} else {
				staticLayout = StaticLayout.Builder
						.obtain(ssb, 0, ssb.length(), tp, widthToUse)
						.setAlignment(Alignment.ALIGN_NORMAL)
						.setLineSpacing(0.0f, lineSpacingMult)
						.setIncludePad(true).build();
			}
			
			BoxLayoutData boxLayoutData = new BoxLayoutData();
			
			// take padding into account
			final int height = getHeight(staticLayout);
			boxLayoutData.size = new PointF(staticLayout.getWidth(), height);
			boxLayoutData.lineCount = staticLayout.getLineCount();
			// Finds the line at the trimmed height and counts the characters after that line's end
			// as cut off; when every line fits this is 0.
			boxLayoutData.numCharsCutOff = ssb.length() - staticLayout.getLineEnd(staticLayout.getLineForVertical(height));
			
			if (shadowOpt.shadowEnabled)
			{
				// Offset of the text caused by the shadow and stroke
				boxLayoutData.textOffset = _getTextOffset(Alignment.ALIGN_NORMAL,
						tp.getTypeface().isItalic(), tp.getTextSize(),
						shadowOpt.shadowOffsetX, shadowOpt.shadowOffsetY,
						strokeStyle, strokeWidth);
				boxLayoutData.size.x += getDimensionIncreaseByShadow(shadowOpt.shadowOffsetX,shadowOpt.shadowBlur);
				boxLayoutData.size.y += getDimensionIncreaseByShadow(shadowOpt.shadowOffsetY,shadowOpt.shadowBlur);
			}
			
			//Final size accommodation for strokes
			if (strokeStyle != StrokeStyle.STROKE_INNER)
			{
				// Middle and outer strokes add their full width to the box width only; the height
				// is not changed for strokes.
				boxLayoutData.size.x += Math.abs(strokeWidth);
			}
			
			float italicsEpsilon = 0.0f;
			if (tp.getTypeface().isItalic())
			{
				float textSize = tp.getTextSize();
				italicsEpsilon = (float) Math.ceil(textSize * ITALICS_EPSILON_MULTIPLIER);
				boxLayoutData.size.x += italicsEpsilon;
			}

			return boxLayoutData;
		}
		else if (widthToUse < 0)
		{
			// A negative width is unexpected; report it to Sentry.
			SentryEvent event = new SentryEvent();
			Message message = new Message();
			message.setMessage("widthToUse is less than zero desiredWidth:" + desiredWidth + "and width: " + fixedWidth);
			event.setMessage(message);
			event.setLevel(SentryLevel.INFO);
			event.setLogger(PlatformText.class.getName());
			
			Sentry.captureEvent(event);
		}
		return new BoxLayoutData();
	}

	/**
	 * Width in pixels of the unwrapped text. Ellipsizing is disabled by passing width 0, and the
	 * layout is built at the desired width, so the result is that width plus any italic overhang,
	 * truncated to int.
	 */
	private static int getStringWidth(String string, String fontFamily, boolean italic, boolean bold, 
			int fontSize,
			boolean multiColor, float letterSpacing, int ellipsizeMode, int caseStyle, 
			float lineSpacingMult)
	{
		TextPaint tp = forceFixupFont(fontFamily, bold, italic, fontSize);
		SpannableStringBuilder ssb = getAttributedFinalString(string, fontSize, letterSpacing, ellipsizeMode, 0, caseStyle, tp);
		int desiredWidth = (int) Math.ceil(Layout.getDesiredWidth(ssb, tp));
		PointF boxSize = getStaticLayoutBoxSize(ssb, tp, desiredWidth);
		return (int) boxSize.x;
	}
	
	/**
	 * Calculates the size of a box to wrap text at specified width or hard return.
	 * @param string String to evaluate rect for.
	 * @param fontFamily Name of family.
	 * @param specifiedWidth Point to the right of which we should break; 0 uses the desired width.
	 * @param italic If font is italic.
	 * @param bold If font is bold.
	 * @param fontSize The size of the font.
	 * @param whiteSpace White-space style.
	 * @param letterSpacing The space to put in between characters.
	 * @param ellipsizeMode Algorithm to use to build ellipsized-string.
	 * @param caseStyle How we should style our text (lower case, upper case, or capitalize).
	 * @return The size of a StaticLayout.
	 */
	public static PointF calculateTextBoxSize(String string, String fontFamily, int specifiedWidth, 
			boolean italic, boolean bold, int fontSize, int whiteSpace, float letterSpacing, 
			int ellipsizeMode, int caseStyle, float lineSpacingMult)
	{
		// Without ellipsizing or wrapping limits the text is measured at its natural width:
		// specifiedWidth 0 is replaced by the desired width before layout.
		TextPaint tp = forceFixupFont(fontFamily, bold, italic, fontSize);
		SpannableStringBuilder ssb = getAttributedFinalString(string, fontSize, letterSpacing, ellipsizeMode, specifiedWidth, caseStyle, tp);
		
		int widthToUse = specifiedWidth;
		if (specifiedWidth == 0)
		{
			int desiredWidth = (int) Math.ceil(Layout.getDesiredWidth(ssb, tp));
			widthToUse = desiredWidth;
		}
		PointF boxSize = getStaticLayoutBoxSize(ssb, tp, widthToUse);
		return boxSize;
	}

	/**
	 * Same measuring path as calculateTextBoxSize, with specifiedWidth 0 replaced by the desired
	 * width. It hands off to getStaticBoxLayoutData, which also applies line spacing and the
	 * shadow, stroke and italic adjustments.
	 */
	public static BoxLayoutData getSuggestedBoxLayoutData(String string, String fontFamily, int specifiedWidth,
			boolean italic, boolean bold, int fontSize, int whiteSpace, float letterSpacing, float lineSpacingMult,
			int ellipsizeMode, int caseStyle, int strokeStyle, float strokeWidth, ShadowOptions shadowOpt)
	{
		TextPaint tp = forceFixupFont(fontFamily, bold, italic, fontSize);
		SpannableStringBuilder ssb = getAttributedFinalString(string, fontSize, letterSpacing, ellipsizeMode, specifiedWidth, caseStyle, tp);
		
		int widthToUse = specifiedWidth;
		if (specifiedWidth == 0)
		{
			int desiredWidth = (int) Math.ceil(Layout.getDesiredWidth(ssb, tp));
			widthToUse = desiredWidth;
		}
		return getStaticBoxLayoutData(ssb, lineSpacingMult, tp, widthToUse, shadowOpt, strokeStyle, strokeWidth);
	}
	
	/**
	 * Used to determine if the text width + height exceeds the max GPU texture size
	 * @return Max allowable texture size
	 */
	private static int getMaxTextureSize() 
	{
		// The limit is queried once from the OpenGL context current on the calling thread, and
		// that value, whatever it is, is kept for every later call.
		if(maxTextureSize == -1) 
		{
			// Get the max texture size
			int[] intArray = new int[1];
			GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, intArray,0);
			maxTextureSize = intArray[0];
		}
		return maxTextureSize;
	}
	
	private static int maxTextureSize = -1; // -1 means not set		

	/**
	 * Loads a family into the font cache ahead of use, under the same name forceFixupFont will
	 * look up: the family itself, or family + "-Bold".
	 */
	private static void loadFontIfNeeded(String fontFamily, boolean bold)
	{
		if (!fontFamily.isEmpty())
		{
			String name = fontFamily;
			if (bold) name += "-Bold";
			LazyFontInitialization.getCustomFont(name); // load it
		}
	}
	
	/**
	 * Creates and returns a TextPaint object to be used for all text measurement and drawing operations
	 * @param fontFamily Font family to use. Defaults to droid if empty
	 * @param bold Bold style
	 * @param italic Italic style
	 * @param fontSize Text size
	 * @return TextPaint object
	 */
	private static TextPaint forceFixupFont(String fontFamily, boolean bold, boolean italic, int fontSize)
	{
		TextPaint tp = new TextPaint(kPaintFlags);
		Typeface font = null;
		if (!fontFamily.isEmpty())
		{
			String name = fontFamily;
			if (bold) name += "-Bold";
			font = LazyFontInitialization.getCustomFont(name); // load it
		}
						
		// If font is null, fall back to backup fonts
		if (font == null) {
			if (bold) {
				font = LazyFontInitialization.boldFont;
			} else {
				font = LazyFontInitialization.font;
			}
		}
		if (italic)
		{
			tp.setTypeface(Typeface.create(font, Typeface.ITALIC));
		}
		else
		{
			tp.setTypeface(font);
		}
		tp.setTextSize(fontSize);
		return tp;
	}
	
	/**
	 * Computes where the text must be shifted inside its box. It starts from the shadow offset;
	 * middle and outer strokes add half the stroke width to x. Right-aligned text mirrors x and
	 * moves left by the italic overhang. For example, shadow (3, 2) with a middle stroke of width
	 * 4 gives x = 5. Right-aligned italic text at size 30 then gives x = -5 - 6 = -11, with y
	 * staying 2.
	 */
	private static PointF _getTextOffset(Alignment align, boolean italic, float textSize, float shadowOffsetX, float shadowOffsetY, int outline, float strokeWidth)
	{
		PointF offset = new PointF(shadowOffsetX,shadowOffsetY);
		
		if (outline == StrokeStyle.STROKE_MIDDLE ||
			outline == StrokeStyle.STROKE_OUTER)
		{
			float delta = 0;
			delta = Math.abs(strokeWidth) * 0.5f;
			offset.x += delta;
		}
		//Now let's handle italics (ceil(textSize * 0.2f)) to account for the overhang off to the right
		//This offset is only necessary for right aligned text.
		if (align == Alignment.ALIGN_OPPOSITE)
		{
			offset.x *= -1;
			if (italic)
			{
				offset.x -= (float) Math.ceil(textSize * ITALICS_EPSILON_MULTIPLIER);
			}
		}
		return offset;
	}
	
	/**
	 * Creates a pixel map from the specified params to be pased into OpenGL and rendered as a texture.
	 * @param string String to convert to pixels.
	 * @param fixedWidth Point to the right of which we should break.
	 * @param fixedHeight Point below which we should not draw.
	 * @param textOpt Font, color, alignment, spacing and stroke options.
	 * @param shadowOpt Shadow options.
	 * @param fillBgAttrTypes Text attribute types.
	 * @param fillBgStarts Start character of each attribute.
	 * @param fillBgLengths Character count of each attribute.
	 * @param fillBgColors Color of each attribute.
	 * @param fillGradientColorsRGB Gradient colors.
	 * @param fillGradientPercentages Gradient stop percentages.
	 * @return The TextureData object.
	 */
	private static TextureData generateTextureToBuffer(String string, int fixedWidth, int fixedHeight,
			TextOptions textOpt,
			ShadowOptions shadowOpt,
			int[] fillBgAttrTypes, 
			int[] fillBgStarts, 
			int[] fillBgLengths,
			int[] fillBgColors,
			int[] fillGradientColorsRGB,
			int[] fillGradientPercentages
			)
	{
		// Spreads the option objects into the long overload; strokeStyle is not among its
		// parameters, and its stroke pass is chosen by the sign of strokeWidth and by the gradient
		// only.
		return generateTextureToBuffer(string, textOpt.fontFamily, fixedWidth, fixedHeight, textOpt.multiColor, textOpt.italic, 
				textOpt.bold, textOpt.fontSize, textOpt.whiteSpace, textOpt.ellipsize, 
				textOpt.textAlign, textOpt.caseStyle, 
				textOpt.red, textOpt.green, textOpt.blue, textOpt.alpha,
				shadowOpt.shadowEnabled, shadowOpt.shadowOffsetX, shadowOpt.shadowOffsetY, shadowOpt.shadowColorRed, shadowOpt.shadowColorGreen, shadowOpt.shadowColorBlue, shadowOpt.shadowColorAlpha, shadowOpt.shadowBlur,
				textOpt.letterSpacing, 
				textOpt.lineSpacingMult,
				textOpt.strokeWidth, textOpt.strokeColorRed, textOpt.strokeColorGreen, textOpt.strokeColorBlue, textOpt.strokeColorAlpha,
				fillBgAttrTypes, fillBgStarts, fillBgLengths, fillBgColors,
				fillGradientColorsRGB, fillGradientPercentages);
	}
	
	/**
	 * Renders one label into a bitmap sized to the wrapping width and the trimmed layout height,
	 * both limited by the GPU texture size. It returns the pixels, or null when either dimension
	 * is not positive. Color channels arrive as 0 to 1 floats and are scaled by 255 and truncated,
	 * so 0.5 becomes 127.
	 */
	private static TextureData generateTextureToBuffer(String string, String fontFamily, int fixedWidth, int fixedHeight, 
			boolean multiColor, boolean italic, boolean bold, 
			int fontSize, int whiteSpace, int ellipsizeMode,
			int textAlign, int caseStyle, 
			float red, float green, float blue, float alpha,
			boolean shadowEnabled, float shadowOffsetX, float shadowOffsetY, float shadowColorRed, float shadowColorGreen, float shadowColorBlue, float shadowColorAlpha, float shadowBlur, 
			float letterSpacing, 
			float lineSpacingMult,
			float strokeWidth, float strokeColorRed, float strokeColorGreen, float strokeColorBlue, float strokeColorAlpha,
			int[] fillBgAttrTypes, int[] fillBgStarts, int[] fillBgLengths, int[] fillBgColors,
			int[] fillGradientColorsRGB, int[] fillGradientPercentages)
	{
		// Create label with specified font and size
		TextPaint tp = forceFixupFont(fontFamily, bold, italic, fontSize);
		tp.setAntiAlias(true);

		// With a gradient the attribute spans are skipped and, further down, the stroke pass is
		// too.
		final boolean needsGradient = fillGradientColorsRGB.length > 0;		

		// Set default transparent background
		tp.bgColor = Color.TRANSPARENT;
		tp.setColor(Color.argb((int)(alpha * 255.0f), (int)(red * 255.0f), (int)(green * 255.0f), (int)(blue * 255.0f)));
											
		SpannableStringBuilder ssb = getAttributedFinalString(string, fontSize, letterSpacing, ellipsizeMode, fixedWidth, caseStyle, tp);
		if (!needsGradient)
		{
			applyTextAttributes(ssb, fillBgAttrTypes, fillBgStarts, fillBgLengths, fillBgColors);
		}
		
		int adjustedFixedWidth = fixedWidth;

		if (fixedWidth == 0) 
		{
			// Calculate size of text
			float textWidth = Layout.getDesiredWidth(ssb, tp);

			// A zero desired width, as for an empty string, is raised to 1 so the layout and
			// bitmap still get a valid width.
			adjustedFixedWidth = (int) Math.ceil(textWidth);
			if (adjustedFixedWidth == 0) 
			{
				adjustedFixedWidth = 1;
			}
		}
		
		Alignment StaticLayoutAlignment = Alignment.ALIGN_NORMAL; 
		
		// Alignment codes: 1 is right, 2 is center, and 0 or any other value is left.
		switch (textAlign) 
		{
			case 1: // RIGHT
				StaticLayoutAlignment = Alignment.ALIGN_OPPOSITE;
				break;
				
			case 2: // CENTER
				StaticLayoutAlignment = Alignment.ALIGN_CENTER;
				break;

			default:
			case 0: // LEFT
				StaticLayoutAlignment = Alignment.ALIGN_NORMAL;
				break;
		}
		
		DynamicLayout textLayout = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			textLayout = new DynamicLayout(ssb, tp, adjustedFixedWidth, StaticLayoutAlignment,
					lineSpacingMult, 0.0f, true);
		} else {
			textLayout = DynamicLayout.Builder.obtain(ssb, tp, adjustedFixedWidth)
					.setAlignment(StaticLayoutAlignment)
					.setLineSpacing(0.0f, lineSpacingMult)
					.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL)
					.setIncludePad(true).build();
		}

		int tempFixedHeight = getHeight(textLayout);

		// Integer.MAX_VALUE and non-positive values mean "size to the text". A given height is
		// honoured only when it is at least the trimmed layout height; for example, 40 becomes 55
		// when the text needs 55.
		if ((fixedHeight != Integer.MAX_VALUE) && (fixedHeight > 0)) {
			tempFixedHeight = fixedHeight;
		}

		if (tempFixedHeight < getHeight(textLayout)) {
			tempFixedHeight = getHeight(textLayout);
		}

		fixedHeight = tempFixedHeight;
		
		// If the desired text is larger than the current texture size
		// adjust the size and layout to fit it
		// This will not affect the label object
		final int layoutWidth = adjustedFixedWidth;
		// When the width exceeds the GPU limit, the layout is rebuilt at the limit. For example,
		// width 5000 with a limit of 4096 rewraps at 4096, and the height then grows to the extra
		// lines.
		int textureSize = getMaxTextureSize();
		// Clamping changes the width, so the layout is rebuilt below and the height grows to its
		// lines; numLines is read afterwards and matches the bitmap width.
		if (adjustedFixedWidth > textureSize) {
			// Can not adjust height cause it must be set to number of lines
			adjustedFixedWidth = textureSize;
		}

		if (adjustedFixedWidth != layoutWidth) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
				textLayout = new DynamicLayout(ssb, tp, adjustedFixedWidth, StaticLayoutAlignment,
						lineSpacingMult, 0.0f, true);
			} else {
				textLayout = DynamicLayout.Builder.obtain(ssb, tp, adjustedFixedWidth)
						.setAlignment(StaticLayoutAlignment)
						.setLineSpacing(0.0f, lineSpacingMult)
						.setIncludePad(true).build();
			}
			fixedHeight = Math.max(fixedHeight, getHeight(textLayout));
		}

		final int numLines = textLayout.getLineCount();

		if (adjustedFixedWidth > 0 && fixedHeight > 0) {

			Bitmap img = Bitmap.createBitmap(adjustedFixedWidth, fixedHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(img);

			if (multiColor)
			{
				if (needsGradient) 
				{
					// Gradient stops come from percentages divided by 100, and a 0 entry takes the
					// evenly spaced position index / (count - 1). For example, {0, 0, 0} becomes
					// 0, 0.5 and 1, while {0, 30, 100} becomes 0, 0.3 and 1.
					float[] gradientStops = new float[fillGradientPercentages.length];
					for (int gradientIdx = 0; gradientIdx < fillGradientPercentages.length; gradientIdx++)
					{
						// A percentage of 0 is replaced by an evenly spaced stop position
						float stopValue = 0.0f;
						if (fillGradientPercentages[gradientIdx] == 0) {
							stopValue = (float) gradientIdx / (float) (fillGradientPercentages.length - 1);
						} else {
							stopValue = (float) fillGradientPercentages[gradientIdx] / 100.0f;
						}
						gradientStops[gradientIdx] = stopValue;
					}	
					
					Rect curSourceLineBounds = new Rect();
					textLayout.getLineBounds(0, curSourceLineBounds);

					int firstLineAscent = textLayout.getLineAscent(0);
					// This cancels out the descent padding in non-trivial rotations
					float paddingCancelOut = textLayout.getTopPadding();
					// Gradient starts at the top of the first line's glyphs: that line's bottom
					// plus its negative ascent, with the include-pad top padding removed.
					float ascent = (curSourceLineBounds.bottom + firstLineAscent - paddingCancelOut);
					
					textLayout.getLineBounds(numLines - 1, curSourceLineBounds);
					float textHeight = curSourceLineBounds.bottom - textLayout.getBottomPadding();
					
					// Start and end x are both the horizontal center, so the gradient runs
					// vertically from the first ascent to the last line's bottom. LinearGradient
					// needs as many colors as stop positions, so each entry of
					// fillGradientColorsRGB here is one packed color.
					float startX = adjustedFixedWidth / 2;
					float startY = ascent;
					float endX = adjustedFixedWidth / 2;
					float endY = textHeight;
					
					LinearGradient linearGradient = new LinearGradient(startX, startY, endX, endY,
					      		                             fillGradientColorsRGB,
					      		                             gradientStops,
					      		                             TileMode.CLAMP);
					
					//Let's set our shader here
					tp.setShader(linearGradient);
				}
				else
				{
					if (shadowEnabled)
					{
						// The shadow applies only to multi-color text without a gradient. The y
						// offset is negated because canvas y grows downward, and the text is
						// shifted by the shadow offset alone.
						tp.setShadowLayer(shadowBlur, shadowOffsetX, -1.0f * shadowOffsetY, Color.argb((int)(shadowColorAlpha * 255.0f), (int)(shadowColorRed * 255.0f), (int)(shadowColorGreen * 255.0f), (int)(shadowColorBlue * 255.0f)));
						PointF textOffset = _getTextOffset(StaticLayoutAlignment, italic, tp.getTextSize(), shadowOffsetX, shadowOffsetY, StrokeStyle.STROKE_INNER, strokeWidth);
						canvas.translate(textOffset.x, textOffset.y);
					}
				}
			}
			
			// Draw the fill first, unless only a positive-width stroke is wanted
			if (strokeWidth <= 0 || needsGradient)
			{
				textLayout.draw(canvas);
			}
			
			if (strokeWidth != 0.0f && !needsGradient)
			{
				// Draw the stroke
				tp.setStyle(Paint.Style.STROKE);
				// The stroke pass reuses the same paint and layout, so changing style and color
				// here turns the second draw into an outline of every glyph.
				tp.setStrokeJoin(Paint.Join.MITER);
				tp.setStrokeCap(Paint.Cap.BUTT);
				tp.setStrokeMiter(3.0f);
				tp.setStrokeWidth(Math.abs(strokeWidth));
				
				tp.setColor(Color.argb((int)(strokeColorAlpha * 255.0f), (int)(strokeColorRed * 255.0f), (int)(strokeColorGreen * 255.0f), (int)(strokeColorBlue * 255.0f)));
				textLayout.draw(canvas);
			}
						
			return convertPixelsToRGBA(adjustedFixedWidth, fixedHeight, img, multiColor, numLines);
		}
		else
		{
			return null;
		}
	}
	
	private static TextureData generateTextureRepresentation(String string, int fixedWidth, int fixedHeight,
			TextOptions textOpt,
			ShadowOptions shadowOpt,
			int[] fillBgAttrTypes, 
			int[] fillBgStarts, 
			int[] fillBgLengths,
			int[] fillBgColors,
			int[] fillGradientColorsRGB,
			int[] fillGradientPercentages
			)
	{
		return generateTextureRepresentationImpl(string, textOpt.fontFamily, fixedWidth, fixedHeight, textOpt.multiColor, textOpt.italic, 
				textOpt.bold, textOpt.fontSize, textOpt.whiteSpace, textOpt.ellipsize, 
				textOpt.textAlign, textOpt.caseStyle, 
				textOpt.red, textOpt.green, textOpt.blue, textOpt.alpha,
				shadowOpt.shadowEnabled, shadowOpt.shadowOffsetX, shadowOpt.shadowOffsetY, shadowOpt.shadowColorRed, shadowOpt.shadowColorGreen, shadowOpt.shadowColorBlue, shadowOpt.shadowColorAlpha, shadowOpt.shadowBlur,
				textOpt.letterSpacing, 
				textOpt.lineSpacingMult,
				textOpt.strokeWidth, textOpt.strokeColorRed, textOpt.strokeColorGreen, textOpt.strokeColorBlue, textOpt.strokeColorAlpha, textOpt.strokeStyle,
				fillBgAttrTypes, fillBgStarts, fillBgLengths, fillBgColors,
				fillGradientColorsRGB, fillGradientPercentages);
	}
	
	/**
	 * Renders a label as a texture in layered passes on one bitmap. It draws the base fill, then
	 * an optional gradient over it, then the stroke placed by strokeStyle, then the fill again for
	 * outer strokes, and finally a shadow behind everything using DST_OVER. Each pass draws the
	 * same DynamicLayout with the one shared paint, so style, color, shader and transfer mode are
	 * reset between passes. fixedWidth is used as given and is not replaced by a measured width.
	 */
	private static TextureData generateTextureRepresentationImpl(String string, String fontFamily, int fixedWidth, int fixedHeight, 
			boolean multiColor, boolean italic, boolean bold, 
			int fontSize, int whiteSpace, int ellipsizeMode,
			int textAlign, int caseStyle, 
			float red, float green, float blue, float alpha,
			boolean shadowEnabled, float shadowOffsetX, float shadowOffsetY, float shadowColorRed, float shadowColorGreen, float shadowColorBlue, float shadowColorAlpha, float shadowBlur, 
			float letterSpacing, 
			float lineSpacingMult,
			float strokeWidth, float strokeColorRed, float strokeColorGreen, float strokeColorBlue, float strokeColorAlpha, int strokeStyle,
			int[] fillBgAttrTypes, int[] fillBgStarts, int[] fillBgLengths, int[] fillBgColors,
			int[] fillGradientColorsRGB, int[] fillGradientPercentages)
	{
		// Create label with specified font and size
		TextPaint tp = forceFixupFont(fontFamily, bold, italic, fontSize);
		tp.setAntiAlias(true);

		// Set default transparent background
		tp.bgColor = Color.TRANSPARENT;
		SpannableStringBuilder ssb = getAttributedFinalString(string, fontSize, letterSpacing, ellipsizeMode, fixedWidth, caseStyle, tp);
		applyTextAttributes(ssb, fillBgAttrTypes, fillBgStarts, fillBgLengths, fillBgColors);
		
		Alignment StaticLayoutAlignment = Alignment.ALIGN_NORMAL;
	
		switch (textAlign) 
		{
			case 1: // RIGHT
				StaticLayoutAlignment = Alignment.ALIGN_OPPOSITE;
				break;
				
			case 2: // CENTER
				StaticLayoutAlignment = Alignment.ALIGN_CENTER;
				break;

			default:
			case 0: // LEFT
				StaticLayoutAlignment = Alignment.ALIGN_NORMAL;
				break;
		}
				
		// Create text layout
		DynamicLayout textLayout = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			textLayout = new DynamicLayout(ssb, tp, fixedWidth, StaticLayoutAlignment,
					lineSpacingMult, 0.0f, true);
		} else {
			textLayout = DynamicLayout.Builder.obtain(ssb, tp, fixedWidth)
					.setAlignment(StaticLayoutAlignment)
					.setLineSpacing(0.0f, lineSpacingMult)
					.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL)
					.setIncludePad(true).build();
		}	

		// Calculate the real height of the lines
		int tempFixedHeight = getHeight(textLayout);

		// Same height rule as generateTextureToBuffer: use a positive caller height unless it is
		// MAX_VALUE or smaller than the trimmed layout height.
		if ((fixedHeight != Integer.MAX_VALUE) && (fixedHeight > 0)) 
		{
			tempFixedHeight = fixedHeight;
		}

		if (tempFixedHeight < getHeight(textLayout)) 
		{
			tempFixedHeight = getHeight(textLayout);
		}

		fixedHeight = tempFixedHeight;
		int adjustedFixedWidth = fixedWidth;
		
		// If the desired text is larger than the current texture size
		// adjust the size and layout to fit it
		// This will not affect the label object
		int textureSize = getMaxTextureSize();
		if (adjustedFixedWidth > textureSize) {
			// Can not adjust height cause it must be set to number of lines
			adjustedFixedWidth = textureSize;
		}

		// A rebuild is only needed when the GPU limit cut the width. The height may only grow
		// here, so lines added by rewrapping still fit.
		if (adjustedFixedWidth != fixedWidth) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
				textLayout = new DynamicLayout(ssb, tp, adjustedFixedWidth, StaticLayoutAlignment,
						lineSpacingMult, 0.0f, true);
			} else {
				textLayout = DynamicLayout.Builder.obtain(ssb, tp, adjustedFixedWidth)
						.setAlignment(StaticLayoutAlignment)
						.setLineSpacing(0.0f, lineSpacingMult)
						.setIncludePad(true).build();
			}
			fixedHeight = Math.max(fixedHeight, getHeight(textLayout));
		}

		final int numLines = textLayout.getLineCount();

		// The actual process of generating the pixels of the texture bmp 
		if (adjustedFixedWidth > 0 && fixedHeight > 0) 
		{
			Bitmap img = Bitmap.createBitmap(adjustedFixedWidth, fixedHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(img);
			
			// Keep the pixels unpremultiplied
			img.setPremultiplied(false);
						
			tp.setAntiAlias(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				// Subpixel text positioning is only turned on for API level P and above.
				tp.setSubpixelText(true);
			}
			
			//Style considerations
			tp.setStrokeJoin(Paint.Join.MITER);
			tp.setStrokeCap(Paint.Cap.ROUND);
			
			// The sign of strokeWidth selects the passes. Zero means fill only. A positive value
			// means stroke without a separate fill. A negative value means fill plus a stroke of
			// |strokeWidth|.
			boolean strokeEnabled = strokeWidth != 0.0f;
			boolean fillText = strokeWidth <= 0.0f;
			boolean fillTextGradient = (fillGradientColorsRGB.length > 0) && strokeWidth <= 0.0f;
			
			// Shift combines the shadow offset, the stroke offset for this stroke style and the
			// negative top-padding offset from getYOffset, so every following pass draws at the
			// same place.
			PointF textOffsetPointF = _getTextOffset(StaticLayoutAlignment, italic, tp.getTextSize(), shadowOffsetX, shadowOffsetY, strokeStyle, strokeWidth);
			
			textOffsetPointF.y += getYOffset(textLayout);
			canvas.translate(textOffsetPointF.x, textOffsetPointF.y);

			int redAsByte = (int)(red * 255.0f);
			int greenAsByte = (int)(green * 255.0f);
			int blueAsByte = (int)(blue * 255.0f);
					
			// For a positive middle or outer stroke the base pass is drawn with alpha 0, so it
			// lays out glyphs without leaving visible fill under the outline.
			boolean attemptTransparentFill = (strokeWidth > 0.0f && strokeStyle != StrokeStyle.STROKE_INNER);						
			
			tp.setColor(Color.argb((int)((attemptTransparentFill ? 0.0f : alpha) * 255.0f), redAsByte, greenAsByte, blueAsByte));
			textLayout.draw(canvas);
						
			if (fillText)
			{
				// Gradient fill is drawn here, before the stroke, unless an outer stroke is
				// enabled; in that case it waits for the pass after the stroke so it covers the
				// stroke's inner half.
				if (fillTextGradient && (!strokeEnabled || (strokeEnabled && strokeStyle != StrokeStyle.STROKE_OUTER)))
				{
					strokeWidth = (strokeWidth < 0.0f) ? (strokeWidth * -1.0f) : strokeWidth;
					PlatformText.renderGradientText(textLayout, tp, canvas, numLines, adjustedFixedWidth, fillGradientColorsRGB, fillGradientPercentages);
				}
				else
				{
					if (!fillTextGradient && (!strokeEnabled || (strokeEnabled && strokeStyle != StrokeStyle.STROKE_OUTER)))
					{
						tp.setColor(Color.argb((int)(alpha * 255.0f), redAsByte, greenAsByte, blueAsByte));
					}
				}
			}

			if (strokeEnabled)
			{									
				Style oldStyle = tp.getStyle();
				tp.setStyle(Paint.Style.STROKE);
				tp.setStrokeJoin(Paint.Join.ROUND);
				tp.setStrokeCap(Paint.Cap.ROUND);
				tp.setStrokeMiter(3.0f);
				tp.setStrokeWidth(Math.abs(strokeWidth));

				tp.setColor(Color.argb((int)(strokeColorAlpha * 255.0f), (int)(strokeColorRed * 255.0f), (int)(strokeColorGreen * 255.0f), (int)(strokeColorBlue * 255.0f)));

				Xfermode oldXfermode = tp.getXfermode();
				// For inner strokes, SRC_ATOP only keeps stroke pixels where the canvas already
				// has glyph pixels, so the outline stays inside the letters.
				if (strokeStyle == StrokeStyle.STROKE_INNER)
				{
					tp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
				}
				textLayout.draw(canvas);
				// Style and transfer mode are restored so the later fill and shadow passes draw
				// normally.
				tp.setStyle(oldStyle);			
				tp.setXfermode(oldXfermode);	
			}
			
			if (fillText)
			{
				// For an outer stroke, the fill or gradient is drawn after the stroke and covers
				// its inner half. With stroke width -4, for example, about 2 pixels of outline
				// stay visible outside the glyphs.
				if (fillTextGradient && strokeEnabled && strokeStyle == StrokeStyle.STROKE_OUTER)
				{
					PlatformText.renderGradientText(textLayout, tp, canvas, numLines, adjustedFixedWidth, fillGradientColorsRGB, fillGradientPercentages);
				}
				else if (!fillTextGradient && strokeEnabled && strokeStyle == StrokeStyle.STROKE_OUTER)
				{
					tp.setColor(Color.argb((int)(alpha * 255.0f), redAsByte, greenAsByte, blueAsByte));
					textLayout.draw(canvas);
				}
			}
			
			if (shadowEnabled)
			{
				// Shadow color is built at full opacity from the three color channels only.
				final int color = Color.rgb((int)(shadowColorRed * 255.0f), (int)(shadowColorGreen * 255.0f), (int)(shadowColorBlue * 255.0f));
				
				// Opaque black glyphs carry the shadow layer. DST_OVER keeps existing pixels on
				// top, so only the parts of this pass that fall on transparent pixels, mainly the
				// offset blur, show behind the text.
				tp.setColor(Color.argb(255, 0, 0, 0));
				tp.setStyle(Paint.Style.FILL_AND_STROKE);
				
				//DST_OVER xfer mode
				tp.setShadowLayer(shadowBlur, shadowOffsetX, -1.0f * shadowOffsetY, color);
				tp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
				textLayout.draw(canvas);
				
				//Unset shadows
				tp.setShadowLayer(0.0f, 0.0f, 0.0f, Color.TRANSPARENT);
			}

			return convertPixelsToRGBA(adjustedFixedWidth, fixedHeight, img, multiColor, numLines);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Copies the bitmap's pixels row by row, with row stride equal to width, into an int array.
	 * Each int is Android's packed ARGB color as returned by getPixels. The bitmap is recycled
	 * here, so callers must not use img afterwards.
	 */
	public static TextureData convertPixelsToRGBA(int width, int height, Bitmap img, boolean multiColor, int numLines) 
	{
		int[] pixels = new int[width * height];

		img.getPixels(pixels, 0, width, 0, 0, width, height);
		img.recycle();
			
		TextureData raw = new TextureData();
		raw.width = width;
		raw.height = height;
		raw.lineCount = numLines;
		raw.pixels = pixels;

		return raw;
	}
	
	/**
	 * Texture result. pixels holds width * height packed colors in row order, and lineCount is the
	 * line count of the layout the pixels were drawn from.
	 */
	private static class TextureData
	{
		int width;
		int height;
		int lineCount;
		
		int pixels[];
	}
	
	/**
	 * Text drawing options passed as one object; color and stroke color channels are 0 to 1
	 * floats, later scaled by 255.
	 */
	public static class TextOptions
	{
		String fontFamily;
		boolean multiColor;
		boolean italic;
		boolean bold;
		int fontSize;
		int whiteSpace;
		int ellipsize;
		int textAlign;
		int caseStyle;
		float red;
		float green;
		float blue;
		float alpha;
		float letterSpacing;
		float lineSpacingMult;
		/**
		 * Sign matters: zero disables the stroke, positive draws an outline without a separate
		 * fill, and negative draws fill plus an outline of the absolute width.
		 */
		float strokeWidth;
		float strokeColorRed;
		float strokeColorGreen;
		float strokeColorBlue;
		float strokeColorAlpha;
		int strokeStyle;
		
		public TextOptions(String fontFamily, boolean multiColor, boolean italic, boolean bold, int fontSize,
				int whiteSpace, int ellipsize, int textAlign, int caseStyle, float red, float green, float blue,
				float alpha, float letterSpacing, float lineSpacingMult, float strokeWidth, float strokeColorRed,
				float strokeColorGreen, float strokeColorBlue, float strokeColorAlpha, int strokeStyle)
		{
			this.fontFamily = fontFamily;
			this.multiColor = multiColor;
			this.italic = italic;
			this.bold = bold;
			this.fontSize = fontSize;
			this.whiteSpace = whiteSpace;
			this.ellipsize = ellipsize;
			this.textAlign = textAlign;
			this.caseStyle = caseStyle;
			this.red = red;
			this.green = green;
			this.blue = blue;
			this.alpha = alpha;
			this.letterSpacing = letterSpacing;
			this.lineSpacingMult = lineSpacingMult;
			this.strokeWidth = strokeWidth;
			this.strokeColorRed = strokeColorRed;
			this.strokeColorGreen = strokeColorGreen;
			this.strokeColorBlue = strokeColorBlue;
			this.strokeColorAlpha = strokeColorAlpha;
			this.strokeStyle = strokeStyle;
		}
	}
	
	/**
	 * Shadow drawing options; the offset is in pixels with positive y pointing up, since the
	 * renderers negate it for the canvas.
	 */
	public static class ShadowOptions
	{
		boolean shadowEnabled;
		float shadowOffsetX;
		float shadowOffsetY;
		float shadowColorRed;
		float shadowColorGreen;
		float shadowColorBlue;
		float shadowColorAlpha;
		float shadowBlur;
		
		public ShadowOptions(boolean shadowEnabled, float shadowOffsetX, float shadowOffsetY, float shadowColorRed,
				float shadowColorGreen, float shadowColorBlue, float shadowColorAlpha, float shadowBlur)
		{
			this.shadowEnabled = shadowEnabled;
			this.shadowOffsetX = shadowOffsetX;
			this.shadowOffsetY = shadowOffsetY;
			this.shadowColorRed = shadowColorRed;
			this.shadowColorGreen = shadowColorGreen;
			this.shadowColorBlue = shadowColorBlue;
			this.shadowColorAlpha = shadowColorAlpha;
			this.shadowBlur = shadowBlur;
		}
	}
	
	/**
	 * Draws the layout once with a vertical linear gradient from the first line's ascent to the
	 * bottom of the last line, then clears the shader so later passes on the shared paint draw
	 * plain colors. Colors arrive as RGB triplets, so fillGradientColorsRGB must hold three ints
	 * per percentage; alpha is always 255. For example, percentages {0, 100} with {255,0,0,
	 * 0,0,255} fade from red at the top to blue at the bottom.
	 */
	private static void renderGradientText(
			DynamicLayout textLayout, TextPaint tp, Canvas canvas, final int numLines, int adjustedFixedWidth,
			int[] fillGradientColorsRGB, int[] fillGradientPercentages)
	{
		float gradientStops[] = new float[fillGradientPercentages.length];
		int argbColors[] = new int[fillGradientPercentages.length];
		for (int gradientIdx = 0; gradientIdx < fillGradientPercentages.length; gradientIdx++)
		{
			// Percentages are only divided by 100 here, so unlike generateTextureToBuffer a 0
			// entry stays at position 0.
			gradientStops[gradientIdx] = ((float)fillGradientPercentages[gradientIdx]) / 100.0f;
			
			final int alpha = 255;
			final int red = fillGradientColorsRGB[gradientIdx * 3 + 0];
			final int green = fillGradientColorsRGB[gradientIdx * 3 + 1];
			final int blue = fillGradientColorsRGB[gradientIdx * 3 + 2];

			argbColors[gradientIdx] = Color.argb(alpha, red, green, blue);
		}	
		
		Rect curSourceLineBounds = new Rect();
		textLayout.getLineBounds(0, curSourceLineBounds);

		int firstLineAscent = textLayout.getLineAscent(0);
		final float paddingCancelOut = textLayout.getTopPadding();
		float ascent = (curSourceLineBounds.bottom + firstLineAscent - paddingCancelOut);
		
		textLayout.getLineBounds(numLines - 1, curSourceLineBounds);
		float textHeight = curSourceLineBounds.bottom - textLayout.getBottomPadding();
		
		final float startX = adjustedFixedWidth / 2;
		final float startY = ascent;
		final float endX = adjustedFixedWidth / 2;
		final float endY = textHeight;
		
		LinearGradient linearGradient = new LinearGradient(startX, startY, endX, endY,
		      		                             argbColors,
		      		                             gradientStops,
		      		                             TileMode.CLAMP);
		tp.setShader(linearGradient);
			
		textLayout.draw(canvas);
		
        //unset my shader so future draw calls aren't jacked up
        tp.setShader(null);
	}
	
	/**
	 * Writes an 18-byte TGA-style header and then the raw pixel bytes, 4 per pixel. Width and
	 * height are stored as two little-endian bytes each, so 300 becomes 0x2C then 0x01, and only
	 * the low 16 bits are kept. pixels must hold at least width * frameHeight * 4 bytes. Returns
	 * true after closing the stream; on any exception it records the stack trace with
	 * CrashReporter and returns false.
	 */
	public static boolean copyTextureToStream(
			byte[] pixels, final int width, final int frameHeight, OutputStream out)
	{
		try 
		{
			out.write(0);
			out.write(0);
 
			out.write(2); // uncompressed RGB
 
			out.write(0);
			out.write(0);
			out.write(0);
			out.write(0);
			out.write(0);
 
			out.write(0); // x-origin
			out.write(0);
			out.write(0); // y-origin
			out.write(0);
			
			out.write((width & 0xff));
			out.write(((width & 0xff00) / 256));

			out.write((frameHeight & 0xff));
			out.write(((frameHeight & 0xff00) / 256));
			// Bits per pixel, matching the 4 bytes per pixel written below; the descriptor byte
			// after it is 0.
			out.write(32);
 
			out.write(0);

			final int actualWidth = width;
			out.write(pixels, 0, actualWidth * frameHeight * 4);
			out.close();
			
			return true;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			CrashReporter.instance().setCrashData(kCrashKeyPlatformText, Log.getStackTraceString(e));
		}
		return false;
	}

}
