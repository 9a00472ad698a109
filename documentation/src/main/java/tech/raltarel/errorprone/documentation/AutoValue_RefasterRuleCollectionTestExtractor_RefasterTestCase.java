/*
 * Holds one Refaster test case as an immutable value: the method name without its prefix and the
 * method's source text, with equality, hash and text form built from both.
 */
package tech.raltarel.errorprone.documentation;

/** Immutable value holder of one Refaster rule collection test case: its name and source text. */
final class AutoValue_RefasterRuleCollectionTestExtractor_RefasterTestCase
    extends RefasterRuleCollectionTestExtractor.RefasterTestCase {

  private final String name;

  private final String content;

  /**
   * A null for either field throws at once, so no later method has to handle a missing value.
   */
  AutoValue_RefasterRuleCollectionTestExtractor_RefasterTestCase(
      String name,
      String content) {
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    if (content == null) {
      throw new NullPointerException("Null content");
    }
    this.content = content;
  }

  @Override
  String name() {
    return name;
  }

  @Override
  String content() {
    return content;
  }

  @Override
  public String toString() {
    return "RefasterTestCase{"
        + "name=" + name + ", "
        + "content=" + content
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any RefasterTestCase implementation equals this one when both name and content match.
    if (o instanceof RefasterRuleCollectionTestExtractor.RefasterTestCase) {
      RefasterRuleCollectionTestExtractor.RefasterTestCase that =
          (RefasterRuleCollectionTestExtractor.RefasterTestCase) o;
      return this.name.equals(that.name())
          && this.content.equals(that.content());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Name first, then content; swapping the two values would in general give a different hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= content.hashCode();
    return h$;
  }

}
