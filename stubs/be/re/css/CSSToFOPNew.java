package be.re.css;

/**
 * Stand-in for the CSS-to-XSL-FO library's CSSToFOPNew class, which the Debian css2xslfo jar
 * lacks. FopPdfGenerator uses it only to find the library's /catalog resource on the class path.
 */
public class CSSToFOPNew {
}
