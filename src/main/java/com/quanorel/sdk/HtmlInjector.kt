package com.quanorel.sdk

import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Inserts a script into HTML at a tag anchor. Matches inside HTML comments do not count.
 * OMSDKUtil tries the anchors in order, from the opening head tag to the closing html tag.
 */
object HtmlInjector {
    val firstAnchor: Pattern = Pattern.compile("<head(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE)
    val secondAnchor: Pattern = Pattern.compile("</head>", Pattern.CASE_INSENSITIVE)
    val thirdAnchor: Pattern = Pattern.compile("<html(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE)
    val fourthAnchor: Pattern = Pattern.compile("<body(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE)
    val fifthAnchor: Pattern = Pattern.compile("<!DOCTYPE[^>]*>", Pattern.CASE_INSENSITIVE)
    val sixthAnchor: Pattern = Pattern.compile("</body>", Pattern.CASE_INSENSITIVE)
    val seventhAnchor: Pattern = Pattern.compile("</html>", Pattern.CASE_INSENSITIVE)

    /**
     * Writes html with script placed right after the first anchor match to out. Returns false, and
     * writes nothing, when no match lies outside the comments.
     */
    fun injectAfterAnchor(html: String, out: StringBuilder, anchor: Pattern, script: String, comments: Array<IntArray>): Boolean {
        val matcher = findOutsideComments(html, anchor, comments) ?: return false
        return insert(html, out, matcher.end(), script)
    }

    /**
     * Writes html with script placed right before the first anchor match to out. Returns false,
     * and writes nothing, when no match lies outside the comments.
     */
    fun injectAtAnchor(html: String, out: StringBuilder, anchor: Pattern, script: String, comments: Array<IntArray>): Boolean {
        val matcher = findOutsideComments(html, anchor, comments) ?: return false
        return insert(html, out, matcher.start(), script)
    }

    private fun findOutsideComments(html: String, anchor: Pattern, comments: Array<IntArray>): Matcher? {
        val matcher = anchor.matcher(html)
        while (matcher.find()) {
            // Each comment range is [start of "<!--", start of "-->"].
            if (comments.none { matcher.start() >= it[0] && matcher.start() <= it[1] }) {
                return matcher
            }
        }
        return null
    }

    private fun insert(html: String, out: StringBuilder, index: Int, script: String): Boolean {
        out.append(html, 0, index).append(script).append(html, index, html.length)
        return true
    }
}
