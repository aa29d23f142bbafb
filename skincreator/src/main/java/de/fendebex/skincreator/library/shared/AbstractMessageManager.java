/*
 * Stores chat messages in static maps shared by every implementation, looks them up by
 * case-insensitive key, and turns the formatted text into chat components. getComponents chains
 * getMessage, the implementer's formatMessage and parseComponents. parseComponents walks the regex
 * matches in order and cuts the text into TextComponents at each colour code, tag or line break.
 * Each new component copies the style of the one before it. Stacks of click and hover events let a
 * closing tag bring back the event of the enclosing tag.
 */
package de.fendebex.skincreator.library.shared;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

public interface AbstractMessageManager {

    /**
     * Keys are stored lowercased by setMessages, and each value is a copy of the caller's list.
     */
    public static final HashMap<String, List<String>> listMessages = new HashMap<>();
    public static final HashMap<String, String> messages = new HashMap<>();

    /**
     * For "%argument2-4%" the groups capture "2" and "4". For "%argument%" both groups are empty.
     */
    public static final Pattern argumentPattern = Pattern.compile(".*%argument(\\d*)-?(\\d*)%.*");

    public default String getMessage(String key, Object... args) {
        key = key.toLowerCase();
        // Lowercasing in both setMessage and here makes lookups case-insensitive. A missing key
        // throws instead of returning null.
        if (!messages.containsKey(key)) {
            throw new NullPointerException("The message '" + key + "' does not exist in the configuration.");
        }
        return formatMessage(messages.get(key), args);
    }

    public default BaseComponent[] getComponents(String key, Object... args) {
        return parseComponents(getMessage(key, args));
    }

    /**
     * Supplied by the implementing class and applied to every message that getMessage returns.
     */
    String formatMessage(String message, Object... args);

    public default void setMessage(String key, String message) {
        key = key.toLowerCase();
        messages.put(key, message);
    }

    /**
     * The parameter hides the static field of the same name. The copy is stored, so later changes
     * to the caller's list do not reach the map.
     */
    public default void setMessages(String key, List<String> messages) {
        key = key.toLowerCase();
        listMessages.put(key, new ArrayList<>(messages));
    }

    public default BaseComponent[] parseComponents(String input) {
        // The regex has four alternatives. The first is an empty match before each line break, so
        // every line starts a new component. The second is a colour or format code after either
        // marker character, e.g. "&a" or "&L". The third is an explicit opening or closing tag
        // whose value may hold one level of nested brackets. The fourth is an implicit [url],
        // [command] or [suggest] tag, whose lookahead captures the text up to the matching closing
        // tag.
        final Pattern color_and_tag_pattern = Pattern.compile("(?ims)(?=\\n)|([&\ufffd](?<color>[0-9A-FK-OR]))|(\\[(?<tag>/?(?:b|i|u|s|nocolor|nobbcode)|(?:url|command|hover|suggest|color)=(?<value>(?:([^]\\[]*)\\[([^]\\[]*)])*([^]\\[]*))|/(?:url|command|hover|suggest|color))])|(\\[(?<implicitTag>url|command|suggest)](?=(?<implicitValue>.*?)\\[/\\k<implicitTag>]))");
        final Matcher color_and_tag_matcher = color_and_tag_pattern.matcher(input);

        TextComponent current = new TextComponent();
        final List<TextComponent> to_return = new LinkedList<>();

        final Deque<ClickEvent> click_events = new LinkedList<>();
        final Deque<HoverEvent> tooltip_events = new LinkedList<>();

        while (color_and_tag_matcher.find()) {
            // Append the text between the last match and the current match.
            final StringBuffer buffer = new StringBuffer();
            // Passing an empty replacement copies the plain text since the previous match into the
            // buffer and drops the matched code or tag.
            color_and_tag_matcher.appendReplacement(buffer, "");
            // The copy is taken before any formatting from this match is applied. The text before
            // the match keeps the old style, and only the following segment gets the new one.
            final TextComponent next = new TextComponent(current);
            current.setText(buffer.toString());
            to_return.add(current);
            current = next;

            String tag = color_and_tag_matcher.group("tag");
            String value = color_and_tag_matcher.group("value");
            // [url]x[/url] is handled as [url=x]x[/url]; the closing tag is matched on its own.
            if (color_and_tag_matcher.group("implicitTag") != null) {
                tag = color_and_tag_matcher.group("implicitTag") + "=";
                value = color_and_tag_matcher.group("implicitValue");
            }

            final String color = color_and_tag_matcher.group("color");
            if (color != null) {
                // The regex is case-insensitive, so the code is lowercased before lookup; for
                // example "&L" yields 'l', which is BOLD.
                final ChatColor chatColor = ChatColor.getByChar(Character.toLowerCase(color.charAt(0)));
                if (chatColor == ChatColor.BOLD) current.setBold(true);
                else if (chatColor == ChatColor.ITALIC) current.setItalic(true);
                else if (chatColor == ChatColor.UNDERLINE) current.setUnderlined(true);
                else if (chatColor == ChatColor.STRIKETHROUGH) current.setStrikethrough(true);
                else if (chatColor == ChatColor.MAGIC) current.setObfuscated(true);
                else {
                    // As in chat, a colour code ends the formats before it; a reset also drops the colour.
                    current.setBold(false);
                    current.setItalic(false);
                    current.setUnderlined(false);
                    current.setStrikethrough(false);
                    current.setObfuscated(false);
                    current.setColor(chatColor == ChatColor.RESET ? null : chatColor);
                }
            }

            if (tag != null) {
                // --------------------------------- URL, SUGGEST, OR COMMAND --------------------------------------
                if (tag.matches("(?i)^url=.*$")) {
                    value = value.replaceAll("(?i)\\[/?nobbcode]", "");
                    if (!value.startsWith("http")) {
                        value = "http://" + value;
                    }
                    // Add to the stack and apply to the active text.
                    final ClickEvent clickEvent = new ClickEvent(ClickEvent.Action.OPEN_URL, value);
                    // The event is pushed so that a later closing tag can restore it after a
                    // nested click tag ends.
                    click_events.push(clickEvent);
                    current.setClickEvent(clickEvent);
                }
                if (tag.matches("(?i)^/(?:url|command|suggest)$")) {
                    // Pop the latest ClickEvent and apply the previous one, or null;
                    if (!click_events.isEmpty()) click_events.pop();
                    if (click_events.isEmpty()) {
                        current.setClickEvent(null);
                    } else {
                        current.setClickEvent(click_events.peek());
                    }
                }
                if (tag.matches("(?i)^command=.*")) {
                    value = value.replaceAll("(?i)\\[/?nobbcode]", "");
                    final ClickEvent clickEvent = new ClickEvent(ClickEvent.Action.RUN_COMMAND, value);
                    click_events.push(clickEvent);
                    current.setClickEvent(clickEvent);
                }
                if (tag.matches("(?i)^suggest=.*")) {
                    value = value.replaceAll("(?i)\\[/?nobbcode]", "");
                    final ClickEvent clickEvent = new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, value);
                    click_events.push(clickEvent);
                    current.setClickEvent(clickEvent);
                }
                //---------------------------------------- Hover events ----------------------------------------
                if (tag.matches("(?i)^hover=.*$")) {
                    // The tooltip text is parsed recursively, so it can hold its own colours and
                    // tags.
                    final BaseComponent[] parsed_value = parseComponents(value);
                    final HoverEvent hoverEvent = new HoverEvent(HoverEvent.Action.SHOW_TEXT, parsed_value);
                    tooltip_events.push(hoverEvent);
                    current.setHoverEvent(hoverEvent);
                } else if (tag.matches("(?i)^/hover$")) {
                    if (!tooltip_events.isEmpty()) tooltip_events.pop();
                    if (tooltip_events.isEmpty()) current.setHoverEvent(null);
                    else current.setHoverEvent(tooltip_events.peek());
                }
            }
        }

        final StringBuffer buffer = new StringBuffer();
        // The text after the last match is always added. Even empty input therefore yields one
        // component, with empty text.
        color_and_tag_matcher.appendTail(buffer);
        current.setText(buffer.toString());
        to_return.add(current);

        return to_return.toArray(new BaseComponent[0]);
    }
}
