/*
 * Holds one immutable record of the documentation extracted for a bug pattern: where it came from,
 * its names and link, tags, summary, explanation, severity, whether it can be disabled, and its
 * suppression annotations. The constructor rejects null for every reference component. Because of
 * that, the accessors, equals and hashCode can use the fields without null checks. Records compare
 * by value through the parent type's accessors, and hashCode mixes the same eleven components in
 * the same order.
 */
package tech.raltarel.errorprone.documentation;

import com.google.common.collect.ImmutableList;
import com.google.errorprone.BugPattern;

import java.net.URI;

final class AutoValue_BugPatternExtractor_BugPatternDocumentation extends BugPatternExtractor.BugPatternDocumentation {

  private final URI source;

  private final String fullyQualifiedName;

  private final String name;

  private final ImmutableList<String> altNames;

  private final String link;

  private final ImmutableList<String> tags;

  private final String summary;

  private final String explanation;

  private final BugPattern.SeverityLevel severityLevel;

  private final boolean canDisable;

  private final ImmutableList<String> suppressionAnnotations;

  /**
   * Null checks run in parameter order and each throws a NullPointerException naming its
   * component, so when several arguments are null only the first one in parameter order is
   * reported. The lists are stored as passed, so the record stays unmodifiable only because
   * ImmutableList is.
   */
  AutoValue_BugPatternExtractor_BugPatternDocumentation(
      URI source,
      String fullyQualifiedName,
      String name,
      ImmutableList<String> altNames,
      String link,
      ImmutableList<String> tags,
      String summary,
      String explanation,
      BugPattern.SeverityLevel severityLevel,
      boolean canDisable,
      ImmutableList<String> suppressionAnnotations) {
    if (source == null) {
      throw new NullPointerException("Null source");
    }
    this.source = source;
    if (fullyQualifiedName == null) {
      throw new NullPointerException("Null fullyQualifiedName");
    }
    this.fullyQualifiedName = fullyQualifiedName;
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    if (altNames == null) {
      throw new NullPointerException("Null altNames");
    }
    this.altNames = altNames;
    if (link == null) {
      throw new NullPointerException("Null link");
    }
    this.link = link;
    if (tags == null) {
      throw new NullPointerException("Null tags");
    }
    this.tags = tags;
    if (summary == null) {
      throw new NullPointerException("Null summary");
    }
    this.summary = summary;
    if (explanation == null) {
      throw new NullPointerException("Null explanation");
    }
    this.explanation = explanation;
    if (severityLevel == null) {
      throw new NullPointerException("Null severityLevel");
    }
    this.severityLevel = severityLevel;
    // canDisable is a primitive, so it has no null check.
    this.canDisable = canDisable;
    if (suppressionAnnotations == null) {
      throw new NullPointerException("Null suppressionAnnotations");
    }
    this.suppressionAnnotations = suppressionAnnotations;
  }

  @Override
  URI source() {
    return source;
  }

  @Override
  String fullyQualifiedName() {
    return fullyQualifiedName;
  }

  @Override
  String name() {
    return name;
  }

  @Override
  ImmutableList<String> altNames() {
    return altNames;
  }

  @Override
  String link() {
    return link;
  }

  @Override
  ImmutableList<String> tags() {
    return tags;
  }

  @Override
  String summary() {
    return summary;
  }

  @Override
  String explanation() {
    return explanation;
  }

  @Override
  BugPattern.SeverityLevel severityLevel() {
    return severityLevel;
  }

  @Override
  boolean canDisable() {
    return canDisable;
  }

  @Override
  ImmutableList<String> suppressionAnnotations() {
    return suppressionAnnotations;
  }

  @Override
  public String toString() {
    // Prints every component as name=value in declaration order. The lists print through their own
    // toString, so an empty altNames shows as [].
    return "BugPatternDocumentation{"
        + "source=" + source + ", "
        + "fullyQualifiedName=" + fullyQualifiedName + ", "
        + "name=" + name + ", "
        + "altNames=" + altNames + ", "
        + "link=" + link + ", "
        + "tags=" + tags + ", "
        + "summary=" + summary + ", "
        + "explanation=" + explanation + ", "
        + "severityLevel=" + severityLevel + ", "
        + "canDisable=" + canDisable + ", "
        + "suppressionAnnotations=" + suppressionAnnotations
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any implementation of the parent type, not just this class, and reads the other side
    // only through its accessors. This side's fields are known non-null, so equals is called on
    // them directly, while canDisable is compared with ==.
    if (o instanceof BugPatternExtractor.BugPatternDocumentation) {
      BugPatternExtractor.BugPatternDocumentation that = (BugPatternExtractor.BugPatternDocumentation) o;
      return this.source.equals(that.source())
          && this.fullyQualifiedName.equals(that.fullyQualifiedName())
          && this.name.equals(that.name())
          && this.altNames.equals(that.altNames())
          && this.link.equals(that.link())
          && this.tags.equals(that.tags())
          && this.summary.equals(that.summary())
          && this.explanation.equals(that.explanation())
          && this.severityLevel.equals(that.severityLevel())
          && this.canDisable == that.canDisable()
          && this.suppressionAnnotations.equals(that.suppressionAnnotations());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starting from 1, each step multiplies by 1000003 and then XORs in one component's hash, with
    // int overflow wrapping silently, so component order matters. For example, a single component
    // hashing to 5 would give 1 * 1000003 ^ 5 = 1000006.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= source.hashCode();
    h$ *= 1000003;
    h$ ^= fullyQualifiedName.hashCode();
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= altNames.hashCode();
    h$ *= 1000003;
    h$ ^= link.hashCode();
    h$ *= 1000003;
    h$ ^= tags.hashCode();
    h$ *= 1000003;
    h$ ^= summary.hashCode();
    h$ *= 1000003;
    h$ ^= explanation.hashCode();
    h$ *= 1000003;
    h$ ^= severityLevel.hashCode();
    h$ *= 1000003;
    // true contributes 1231 and false contributes 1237, the same values Boolean.hashCode uses.
    h$ ^= canDisable ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= suppressionAnnotations.hashCode();
    return h$;
  }

}
