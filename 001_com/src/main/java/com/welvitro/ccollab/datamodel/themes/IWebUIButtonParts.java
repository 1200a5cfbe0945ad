/*
 * Declares the theme settings of a button, each as a storage key, display title, description and
 * default CSS value, followed by a getter for the theme's current value. The settings cover the
 * corner radius and the background, text and border colors of the normal, disabled, hover and
 * pressed states. As interface fields, all the constants are public, static and final.
 */
package com.welvitro.ccollab.datamodel.themes;

/**
 * Button parts, keyed with the "Button_" prefix. Each part is a key, title, description, default
 * and getter; the defaults are those WebUIButtonParts falls back to.
 */
public interface IWebUIButtonParts extends IWebUIBaseParts {

    /**
     * A CSS length; the default rounds each corner with a radius of 5 pixels.
     */
    String BORDER_RADIUS = "Button_BorderRadius";
    String BORDER_RADIUS_TITLE = "Border radius";
    String BORDER_RADIUS_DESCRIPTION = "The radius of the button corners.";
    String DEFAULT_BORDER_RADIUS = "5px";

    /**
     * Each getter returns its value as CSS text, such as "5px" here or "#606060" for a color.
     */
    String getBorderRadius();

    String BACKGROUND_COLOR = "Button_BackgroundColor";
    String BACKGROUND_COLOR_TITLE = "Background color";
    String BACKGROUND_COLOR_DESCRIPTION = "The background color of a button.";
    /**
     * The normal state's colors are the baseline the other three states vary from.
     */
    String DEFAULT_BACKGROUND_COLOR = "#606060";

    String getBackgroundColor();

    String DISABLED_BACKGROUND_COLOR = "Button_DisabledBackgroundColor";
    String DISABLED_BACKGROUND_COLOR_TITLE = "Background color - disabled";
    String DISABLED_BACKGROUND_COLOR_DESCRIPTION = "The background color of a disabled button.";
    /**
     * Same as the normal background, so by default a disabled button differs only by its text
     * color.
     */
    String DEFAULT_DISABLED_BACKGROUND_COLOR = "#606060";

    String getDisabledBackgroundColor();

    String MOUSE_OVER_BACKGROUND_COLOR = "Button_MouseOverBackgroundColor";
    String MOUSE_OVER_BACKGROUND_COLOR_TITLE = "Background color - hover";
    String MOUSE_OVER_BACKGROUND_COLOR_DESCRIPTION = "The background color of a button under the mouse pointer.";
    /**
     * One shade lighter than the normal #606060, so hovering brightens the button.
     */
    String DEFAULT_MOUSE_OVER_BACKGROUND_COLOR = "#686868";

    String getMouseOverBackgroundColor();

    String PRESSED_BACKGROUND_COLOR = "Button_PressedBackgroundColor";
    String PRESSED_BACKGROUND_COLOR_TITLE = "Background color - pressed";
    String PRESSED_BACKGROUND_COLOR_DESCRIPTION = "The background color of a pressed button.";
    /**
     * Darker than both the normal and the hover background.
     */
    String DEFAULT_PRESSED_BACKGROUND_COLOR = "#4c4c4c";

    String getPressedBackgroundColor();

    String TEXT_COLOR = "Button_TextColor";
    String TEXT_COLOR_TITLE = "Text color";
    String TEXT_COLOR_DESCRIPTION = "The text color of a button.";
    /**
     * White text in the normal, hover and pressed states; only the disabled state changes it.
     */
    String DEFAULT_TEXT_COLOR = "#ffffff";

    String getTextColor();

    String DISABLED_TEXT_COLOR = "Button_DisabledTextColor";
    String DISABLED_TEXT_COLOR_TITLE = "Text color - disabled";
    String DISABLED_TEXT_COLOR_DESCRIPTION = "The text color of a disabled button.";
    /**
     * Light grey, the one default that marks a button as disabled.
     */
    String DEFAULT_DISABLED_TEXT_COLOR = "#cccccc";

    String getDisabledTextColor();

    String MOUSE_OVER_TEXT_COLOR = "Button_MouseOverTextColor";
    String MOUSE_OVER_TEXT_COLOR_TITLE = "Text color - hover";
    String MOUSE_OVER_TEXT_COLOR_DESCRIPTION = "The text color of a button under the mouse pointer.";
    String DEFAULT_MOUSE_OVER_TEXT_COLOR = "#ffffff";

    String getMouseOverTextColor();

    String PRESSED_TEXT_COLOR = "Button_PressedTextColor";
    String PRESSED_TEXT_COLOR_TITLE = "Text color - pressed";
    String PRESSED_TEXT_COLOR_DESCRIPTION = "The text color of a pressed button.";
    String DEFAULT_PRESSED_TEXT_COLOR = "#ffffff";

    String getPressedTextColor();

    String BORDER_COLOR = "Button_BorderColor";
    String BORDER_COLOR_TITLE = "Border color";
    String BORDER_COLOR_DESCRIPTION = "The border color of a button.";
    /**
     * All four border defaults equal the normal background #606060, so by default the border
     * blends into the button face until the background colors change.
     */
    String DEFAULT_BORDER_COLOR = "#606060";

    String getBorderColor();

    String DISABLED_BORDER_COLOR = "Button_DisabledBorderColor";
    String DISABLED_BORDER_COLOR_TITLE = "Border color - disabled";
    String DISABLED_BORDER_COLOR_DESCRIPTION = "The border color of a disabled button.";
    String DEFAULT_DISABLED_BORDER_COLOR = "#606060";

    String getDisabledBorderColor();

    String MOUSE_OVER_BORDER_COLOR = "Button_MouseOverBorderColor";
    String MOUSE_OVER_BORDER_COLOR_TITLE = "Border color - hover";
    String MOUSE_OVER_BORDER_COLOR_DESCRIPTION = "The border color of a button under the mouse pointer.";
    String DEFAULT_MOUSE_OVER_BORDER_COLOR = "#606060";

    String getMouseOverBorderColor();

    String PRESSED_BORDER_COLOR = "Button_PressedBorderColor";
    String PRESSED_BORDER_COLOR_TITLE = "Border color - pressed";
    String PRESSED_BORDER_COLOR_DESCRIPTION = "The border color of a pressed button.";
    String DEFAULT_PRESSED_BORDER_COLOR = "#606060";

    String getPressedBorderColor();
}
