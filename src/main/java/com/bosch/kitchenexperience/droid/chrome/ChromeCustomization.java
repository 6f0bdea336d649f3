/*
 * Holds the app's parsed theme and turns it into styling for each view. initStyles reads the
 * bundled theme manifest through ChromeParser. getStyleDescriptorFor finds a view's style, fills
 * its unset fields from related styles and marks it resolved so that later lookups reuse it.
 * registerViews, registerGenericView and getCustomDrawable apply that style to views and
 * drawables, and the other queries answer HUD, pinch-zoom, sign-in and menu visibility from the
 * same theme. Until initStyles or initWithTheme has stored a theme, styles come back null and
 * every query returns its built-in default.
 */
package com.bosch.kitchenexperience.droid.chrome;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.utils.FontUtils;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ChromeCustomization {

    @Inject
    FontUtils _fontUtils;

    @Inject
    ChromeParser _chromeParser;

    /**
     * All state comes from the single theme stored by initWithTheme, and all queries read it from
     * there.
     */
    private ChromeThemeDescriptor _currentThemeDescriptor = null;
    /**
     * These two fields cache the parsed HUD setting for each device kind; null means it has not
     * been computed yet for the current theme.
     */
    private HudVisibility _currentPhoneHudVisibility = null;
    private HudVisibility _currentTabletHudVisibility = null;

    @Inject
    public ChromeCustomization() { }

    public void initStyles() {
        try {
            // The manifest is read from the app's assets folder, so the theme is fixed at build
            // time rather than fetched.
            initWithTheme(_chromeParser.parseThemeFile(MainApplication.getAppContext().getAssets().open("appTheme-manifest.json")));
        } catch (IOException ex) {
            // A missing or unreadable manifest is logged and leaves the previous theme (null at
            // startup) in place, so the app runs unthemed.
            DpsLog.i(DpsLogCategory.CHROME_CUSTOMIZATION, "Could not read %s from disk, app will not be customized", "appTheme-manifest.json");
        }
    }

    void initWithTheme(ChromeThemeDescriptor theme) {
        _currentThemeDescriptor = theme;
        // The HUD caches are cleared because they were derived from the previous theme and would
        // otherwise outlive it.
        _currentPhoneHudVisibility = null;
        _currentTabletHudVisibility = null;
    }

    /**
     * Returns the style for a view, or null when no theme with both styles and views is loaded. A
     * view with no mapped style, or APP_STYLE itself, gets the app style directly. A view whose
     * mapped style name has no entry in styles also falls back to the app style.
     */
    public ChromeStyleDescriptor getStyleDescriptorFor(ChromeViewType view) {
        ChromeStyleDescriptor result = null;
        // if app is not themed, do nothing
        if (_currentThemeDescriptor != null && _currentThemeDescriptor.styles != null && _currentThemeDescriptor.views != null) {
            Map<String, ChromeStyleDescriptor> styles = _currentThemeDescriptor.styles;
            // Only the "defaultStyles" entry of the views section is consulted.
            Map<String, String> views = _currentThemeDescriptor.views.get("defaultStyles");
            // find style name for current view
            String styleName = views.get(view.toString());
            // populate style name with default or given name
            if (Strings.isNullOrEmpty(styleName) || view == ChromeViewType.APP_STYLE) {
                styleName = views.get(ChromeViewType.APP_STYLE.toString());
                result = styles.get(styleName);
            } else {
                // The descriptor returned here is the shared object held in the theme's styles
                // map, so the resolution below changes it for every later caller.
                result = styles.get(styleName);
                // if the style returned for a view is null, apply the default style
                if (result == null) {
                    styleName = views.get(ChromeViewType.APP_STYLE.toString());
                    result = styles.get(styleName);
                } else if (!result.isResolved) {
                    // resolve styles with navigation bar style for search
                    if (view == ChromeViewType.SEARCH) {
                        // SEARCH inherits from the navigation bar style before the app style.
                        // resolveStyle fills only null fields, so the first base applied wins. For
                        // example, a search style without backgroundColor takes the navigation
                        // bar's color even when the app style also sets one.
                        styleName = views.get(ChromeViewType.NAVIGATION_BAR_STYLE.toString());
                        // The navigation bar descriptor is used as stored, whether or not it has
                        // itself been resolved yet.
                        ChromeStyleDescriptor resolveSearch = styles.get(styleName);
                        resolveStyle(resolveSearch, result);
                    }
                    // resolve styles with settings style for sign in
                    else if (view == ChromeViewType.SIGN_IN) {
                        // SIGN_IN inherits from the SETTINGS view's style first, in the same way
                        // as SEARCH does.
                        styleName = views.get(ChromeViewType.SETTINGS.toString());
                        ChromeStyleDescriptor resolveSignIn = styles.get(styleName);
                        resolveStyle(resolveSignIn, result);
                    }
                    // resolve styles with default style
                    styleName = views.get(ChromeViewType.APP_STYLE.toString());
                    // Every other view, and any field still null after a specific base has been
                    // applied, falls back to the app style.
                    ChromeStyleDescriptor resolveStyle = styles.get(styleName);
                    resolveStyle(resolveStyle, result);

                    // Setting this flag means the inheritance runs at most once per descriptor for
                    // the lifetime of the loaded theme.
                    result.isResolved = true;
                }
            }
        }

        return result;
    }

    /**
     * Resolves the style once and passes it, together with FontUtils, to each view's own
     * setCustomStyle. With no style, the views are left untouched.
     */
    public void registerViews(ChromeViewType viewType, ChromeView... views) {
        ChromeStyleDescriptor _style = getStyleDescriptorFor(viewType);
        if(_style != null) {
            for (int i = 0; i < views.length; i++) {
                ChromeView chromeView = views[i];
                chromeView.setCustomStyle(_style, _fontUtils);
            }
        }
    }

    /**
     * For plain Views that do not implement ChromeView, only the background color and the
     * background opacity are applied.
     */
    public void registerGenericView(ChromeViewType viewType, View ...views) {
        ChromeStyleDescriptor _style = getStyleDescriptorFor(viewType);
        if(_style != null) {
            for (int i = 0; i < views.length; i++) {
                View view = views[i];

                if (_style.backgroundColor != null) {
                    view.setBackgroundColor(_style.backgroundColor);
                }

                if (_style.backgroundOpacity != null) {
                    // setAlpha fades the whole view and its content, not just the background, so
                    // an opacity of 0.5 also halves the visibility of any children.
                    view.setAlpha(_style.backgroundOpacity);
                }
            }
        }
    }

    /**
     * Returns null when the view type has no style, even though a drawable id was given. Otherwise
     * it loads the drawable and tints it with either the background values or the primary values.
     */
    public Drawable getCustomDrawable(ChromeViewType viewType, int id, boolean isBackground) {
        Drawable result = null;
        ChromeStyleDescriptor _style = getStyleDescriptorFor(viewType);
        if(_style != null) {
            // With a style present, the resource is always loaded; if neither the color nor the
            // opacity is set, it is returned unchanged.
            result = ContextCompat.getDrawable(MainApplication.getAppContext(), id);

            if(isBackground) {
                if (_style.backgroundColor != null) {
                    // mutate gives this drawable its own state, so the SRC_IN tint does not spread
                    // to other drawables loaded from the same resource.
                    result.mutate().setColorFilter(_style.backgroundColor, PorterDuff.Mode.SRC_IN);
                }

                if (_style.backgroundOpacity != null) {
                    // Opacity is a float fraction, while Drawable alpha is 0 to 255. For example,
                    // 0.5 becomes (int)127.5, which is 127.
                    result.setAlpha((int)(_style.backgroundOpacity * 255));
                }
            } else {
                if (_style.primaryColor != null) {
                    result.mutate().setColorFilter(_style.primaryColor, PorterDuff.Mode.SRC_IN);
                }

                if (_style.primaryOpacity != null) {
                    result.setAlpha((int)(_style.primaryOpacity * 255));
                }
            }
        }
        return result;
    }

    public FontUtils getFontUtils() {
        return this._fontUtils;
    }

    /**
     * A missing theme or a missing hudVisibility section gives DEFAULT. Otherwise the
     * device-specific key ("tablet" or "phone") is used, or "base" when that key is empty. The
     * parsed value is cached until initWithTheme resets it.
     */
    public HudVisibility getHudVisibility() {
        HudVisibility result;

        if (_currentThemeDescriptor == null || _currentThemeDescriptor.hudVisiblity == null) {
            result = HudVisibility.DEFAULT;
        } else {
            if (MainApplication.isTablet()) {
                if (_currentTabletHudVisibility == null) {
                     String visibility = _currentThemeDescriptor.hudVisiblity.get("tablet");
                    if (Strings.isNullOrEmpty(visibility)) {
                        visibility =  _currentThemeDescriptor.hudVisiblity.get("base");
                    }
                    // When neither the device-specific key nor "base" is present, parse receives
                    // null and returns DEFAULT after logging.
                    _currentTabletHudVisibility = HudVisibility.parse(visibility);
                }
                result = _currentTabletHudVisibility;
            } else {
                if (_currentPhoneHudVisibility == null) {
                    String visibility = _currentThemeDescriptor.hudVisiblity.get("phone");
                    if (Strings.isNullOrEmpty(visibility)) {
                        visibility =  _currentThemeDescriptor.hudVisiblity.get("base");
                    }
                    _currentPhoneHudVisibility = HudVisibility.parse(visibility);
                }
                result = _currentPhoneHudVisibility;
            }
        }

        return result;
    }

    /**
     * Pinch zoom stays enabled unless the theme says "off". A plain string value applies to all
     * article types, while a map is checked by the article type's parseValue. For example,
     * {"pdf":"off"} disables zoom for PDF but not for HTML. A null article type always gets true.
     */
    public boolean shouldEnablePinchZoom(PinchZoomArticleType articleType) {
        boolean result = true;

        if (_currentThemeDescriptor != null && _currentThemeDescriptor.pinchZoom != null && articleType != null) {
            if (_currentThemeDescriptor.pinchZoom instanceof String) {
                if (_currentThemeDescriptor.pinchZoom.equals("off")) {
                    result =  false;
                }
            } else if (_currentThemeDescriptor.pinchZoom instanceof Map) {
                // The map form is built by ChromeParser.parsePinchZoom, which stores only string
                // values, so this cast matches what the parser produces.
                Map<String, String> pinchZoomMap = (Map<String,String>) _currentThemeDescriptor.pinchZoom;
                if (Objects.equals(pinchZoomMap.get(articleType.parseValue), "off")) {
                    result =  false;
                }
            }
        }

        return result;
    }

    /**
     * Copies each listed field from baseStyle into styleToResolve only where styleToResolve has
     * null, so values set on the style itself are never overwritten. A null baseStyle is a no-op.
     * fontOpacity, selectionOpacity and barStyle are not among the copied fields and keep the
     * style's own values.
     */
    static void resolveStyle(ChromeStyleDescriptor baseStyle, ChromeStyleDescriptor styleToResolve) {
        if (baseStyle != null) {
            if (styleToResolve.backgroundColor == null) {
                styleToResolve.backgroundColor = baseStyle.backgroundColor;
            }
            if (styleToResolve.primaryColor == null) {
                styleToResolve.primaryColor = baseStyle.primaryColor;
            }
            if (styleToResolve.secondaryColor == null) {
                styleToResolve.secondaryColor = baseStyle.secondaryColor;
            }
            if (styleToResolve.fontColor == null) {
                styleToResolve.fontColor = baseStyle.fontColor;
            }
            if (styleToResolve.fontColorHighlighted == null) {
                styleToResolve.fontColorHighlighted = baseStyle.fontColorHighlighted;
            }
            if (styleToResolve.hyperlinkFontColor == null) {
                styleToResolve.hyperlinkFontColor = baseStyle.hyperlinkFontColor;
            }
            if (styleToResolve.fontFace == null) {
                styleToResolve.fontFace = baseStyle.fontFace;
            }
            if (styleToResolve.fontFaceHighlighted == null) {
                styleToResolve.fontFaceHighlighted = baseStyle.fontFaceHighlighted;
            }
            if (styleToResolve.hyperlinkFontFace == null) {
                styleToResolve.hyperlinkFontFace = baseStyle.hyperlinkFontFace;
            }
            if (styleToResolve.selectionColor == null) {
                styleToResolve.selectionColor = baseStyle.selectionColor;
            }
            if (styleToResolve.backgroundOpacity == null) {
                styleToResolve.backgroundOpacity = baseStyle.backgroundOpacity;
            }
            if (styleToResolve.fontOpacityHighlighted == null) {
                styleToResolve.fontOpacityHighlighted = baseStyle.fontOpacityHighlighted;
            }
            if (styleToResolve.hyperlinkFontOpacity == null) {
                styleToResolve.hyperlinkFontOpacity = baseStyle.hyperlinkFontOpacity;
            }
            if (styleToResolve.primaryOpacity == null) {
                styleToResolve.primaryOpacity = baseStyle.primaryOpacity;
            }
            if (styleToResolve.secondaryOpacity == null) {
                styleToResolve.secondaryOpacity = baseStyle.secondaryOpacity;
            }
            if (styleToResolve.fontSize == null) {
                styleToResolve.fontSize = baseStyle.fontSize;
            }
        }
    }

    public boolean shouldHideAuthenticationFromDrawer() {
        boolean result = false;

        // Only the exact string "hidden" hides sign-in; any other value, or no value, keeps it
        // shown.
        if ((_currentThemeDescriptor != null) && (_currentThemeDescriptor.signInVisibility != null) && _currentThemeDescriptor.signInVisibility.equals("hidden")) {
            result = true;
        }

        return result;
    }

    public boolean shouldHideDrawer() {
        boolean result = false;

        // The menu follows the same rule: only "hidden" hides the drawer.
        if ((_currentThemeDescriptor != null) && (_currentThemeDescriptor.menuVisibility != null) && _currentThemeDescriptor.menuVisibility.equals("hidden")) {
            result = true;
        }

        return result;
    }

    /**
     * The parseValue strings are the values accepted in the theme's hudVisibility section.
     */
    public enum HudVisibility {
        ALWAYS_ON("always-on"),
        ALWAYS_OFF("always-off"),
        STATUS_BAR_ONLY("status-bar-only"),
        DEFAULT("default");

        public final String parseValue;

        HudVisibility(String parseValue) {
            this.parseValue = parseValue;
        }

        /**
         * Matches by exact, case-sensitive equality. An unknown value or null is logged and mapped
         * to DEFAULT rather than failing.
         */
        public static HudVisibility parse(String valueToParse) {
            for (HudVisibility type : HudVisibility.values()) {
                if (type.parseValue.equals(valueToParse)) {
                    return type;
                }
            }
            DpsLog.d(DpsLogCategory.PARSING, "Found invalid HudVisibility value: %s", valueToParse);
            return DEFAULT;
        }

        @Override
        public String toString() {
            return this.parseValue;
        }
    }

    /**
     * parseValue is the key looked up in a pinch-zoom map, such as "pdf".
     */
    public enum PinchZoomArticleType {
        RASTER("raster"),
        PDF("pdf"),
        HTML("html"),
        UNKNOWN("unknown");

        public final String parseValue;

        PinchZoomArticleType(String parseValue) {
            this.parseValue = parseValue;
        }

        @Override
        public String toString() {
            return this.parseValue;
        }
    }
}
