/*
 * Checks and cleans HTML content with the AntiSamy library, using a policy read from a classpath
 * resource on every call. isValid first rewrites #set(...) directives into tags so the scan covers
 * them. It then rejects the content if the scan reports errors or if an img tag contains a line
 * break after certain escape characters. sanitize returns AntiSamy's cleaned HTML for the same
 * policy.
 */
package com.galvedex.component.html.sanitizer;

import com.galvedex.internal.service.HtmlSanitizerService;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.owasp.validator.html.AntiSamy;
import org.owasp.validator.html.CleanResults;
import org.owasp.validator.html.Policy;
import org.owasp.validator.html.PolicyException;
import org.owasp.validator.html.ScanException;

public class AntiSamyHtmlSanitizerServiceImpl implements HtmlSanitizerService {

  static Logger logger = Logger.getLogger(AntiSamyHtmlSanitizerServiceImpl.class);

  /**
   * Null, empty or whitespace-only content is invalid, and a ScanException also makes it invalid.
   * After a PolicyException the error list stays null, so only the img line-break check decides
   * the result.
   */
  @Override
  public boolean isValid(String content) {
    List<String> errorList = null;
    AntiSamy antiSamy = new AntiSamy();
    Boolean safe = false;
    CleanResults cleanResults = null;

    if(content==null || content.equals("") || content.replaceAll("\\s+", "").equals("")) {
      return false;
    }

    InputStream inputStream = null;

    try {
      inputStream = getClass().getClassLoader().getResourceAsStream("antisamy-anythinggoes-1.4.4.xml");
      Policy policy = Policy.getInstance(inputStream);
      // turn #set(...) directives into tags so their contents get scanned too
      Pattern pattern = Pattern.compile("#set\\(.*?\\)");
      Matcher matcher = pattern.matcher(content);
      // Each match stops at the first closing parenthesis. For example, "#set($x = 1)" becomes
      // "($x = 1)", then "<$x = 1>", then "<p style= 1>". The rewritten content is also what the
      // line-break check sees later.
      while(matcher.find()) {
        String group = matcher.group();
        String replacement = group;
        replacement = replacement.replaceAll("#set","");
        replacement = replacement.replaceAll("\\(","<");
        replacement = replacement.replaceAll("\\)",">");
        replacement = replacement.replaceAll("\\$[a-zA-Z0-9_\\.]*\\s*","p style");
        content = content.replace(group, replacement);
      }
      cleanResults = antiSamy.scan(content, policy);
      errorList = cleanResults.getErrorMessages();
    } catch (ScanException e) {
      logger.debug("Error while scanning", e);
      return false;
    } catch (PolicyException e) {
      logger.debug("Error while parsing policy", e);
    } finally {
      try {
        inputStream.close();
      } catch (IOException e) {
        logger.error("error closing inputStream to sanitizer rules xml file", e);
      }
    }

    // Content counts as valid only when the scan returned no error messages and no img tag was
    // flagged.
    boolean hasErrors = (errorList != null && errorList.size() > 0);
    boolean hasLineEscapeInTags = hasLineEscapeInTags(content);
    if (hasErrors || hasLineEscapeInTags) {
      if (hasErrors) {
        logger.error("#### HtmlSanitizerService The list of errors in content are " + errorList);
      }
      if (hasLineEscapeInTags) {
        logger.error("#### HtmlSanitizerService The content has a tag which has a new line character before it's end");
      }
      safe = false;
    } else {
      safe = true;
    }

    return safe;
  }

  /**
   * Returns null for null input and for any scan, policy or stream failure. Otherwise it returns
   * AntiSamy's cleaned HTML. The try-with-resources block closes the policy stream.
   */
  public String sanitize(String content) {
    if (content == null) {
      return null;
    }
    try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream("antisamy-anythinggoes-1.4.4.xml")) {
      return new AntiSamy().scan(content, Policy.getInstance(inputStream)).getCleanHTML();
    } catch (ScanException | PolicyException | IOException e) {
      logger.debug("Error while sanitizing", e);
      return null;
    }
  }

  /**
   * Each img tag runs from "<img" to the first ">", and the (.|\n) part lets a tag span several
   * lines. The inner patterns' "." does not cross lines, but find() checks every position, so a
   * single offending line anywhere in the tag is enough. Scanning stops at the first flagged tag.
   */
  private boolean hasLineEscapeInTags(String content) {
    boolean hasLineEscapeInTag = false;
    Pattern pattern = Pattern.compile("<img(.|\\n)*?(/>|>)");
    Matcher matcher = pattern.matcher(content);
    while(matcher.find()) {
      String group = matcher.group();
      // flag img tags with a line break after %0A, after a backslash,
      // or after a slash that is not followed by ">" or "img"
      Pattern lineFeedPattern = Pattern.compile(".*%0A\\s*\\n.*");
      Pattern slashLineFeedPattern = Pattern.compile(".*((\\\\\\s*\\n)|(/(?!(>|img))\\s*\\n)).*");
      Matcher lineFeedMatcher = lineFeedPattern.matcher(group);
      Matcher slashLineFeedMatcher = slashLineFeedPattern.matcher(group);
      boolean hasLineFeed = lineFeedMatcher.find();
      boolean hasSlashNotFollowedByGreaterThan = slashLineFeedMatcher.find();
      if (hasLineFeed || hasSlashNotFollowedByGreaterThan) {
        hasLineEscapeInTag = true;
        break;
      }
    }
    return hasLineEscapeInTag;
  }
}
