/*
 * Exercises the context's HtmlSanitizerService in two ways. isValid accepts or rejects a whole
 * input against the configured policy, and sanitize returns a cleaned copy. The tests need no
 * database rows and share one Spring context.
 */
package com.galvedex.component.html.sanitizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvedex.internal.service.HtmlSanitizerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/** The context's HTML check against the shipped policy. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class AntiSamyHtmlSanitizerServiceImplTest {

    @Autowired
    private HtmlSanitizerService htmlSanitizerService;

    @Test
    public void acceptsCleanTemplateHtml() {
        // Template placeholders, inline styles, links, tables and images must all pass together in
        // one document.
        assertTrue(htmlSanitizerService.isValid("<html><body><p style=\"color: red\">Dear $user.firstName,</p>"
                + "<table><tr><td><a href=\"https://127.0.0.1:8080/portal\">Sign in</a></td></tr></table>"
                + "<img src=\"/portal/images/logo.png\" alt=\"logo\"/></body></html>"));
    }

    @Test
    public void rejectsAScriptBearingPage() {
        // Either a script element or a javascript: URL in an attribute makes the whole input
        // invalid.
        assertFalse(htmlSanitizerService.isValid("<p>Hello</p><script>document.location='http://evil'</script>"));
        assertFalse(htmlSanitizerService.isValid("<a href=\"javascript:alert(1)\">x</a>"));
    }

    @Test
    public void rejectsBlankContent() {
        // Null and whitespace-only input are both treated as invalid rather than as empty
        // documents.
        assertFalse(htmlSanitizerService.isValid(null));
        assertFalse(htmlSanitizerService.isValid(" \n\t "));
    }

    @Test
    public void rejectsAnImageTagBrokenAcrossLinesByAnEscape() {
        assertTrue(htmlSanitizerService.isValid("<p><img src=\"/a.png\"\n alt=\"x\"/></p>"));
        // A plain line break inside the tag passes, but the same markup with a backslash before
        // the break is invalid.
        assertFalse(htmlSanitizerService.isValid("<p><img src=\"/a.png\" \\\n alt=\"x\"/></p>"));
    }

    @Test
    public void sanitizeKeepsACleanParagraphAndDropsAScriptAndAnOnerrorAttribute() {
        assertEquals("<p>Hello</p>", htmlSanitizerService.sanitize("<p>Hello</p>"));
        String cleaned = htmlSanitizerService.sanitize("<p>Hi</p><script>alert(1)</script><img src=\"/a.png\" onerror=\"alert(2)\"/>");
        // The message argument prints the cleaned output if the check fails.
        assertFalse(cleaned, cleaned.contains("script") || cleaned.contains("onerror") || cleaned.contains("alert"));
        assertTrue(cleaned, cleaned.startsWith("<p>Hi</p>") && cleaned.contains("/a.png"));
    }
}
