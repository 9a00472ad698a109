/*
 * Describes the Refaster test cases extracted from one source file for a named rule collection,
 * together with an isInput flag. The source, the rule collection name and the case list must be
 * non-null, while the flag is a primitive and always has a value. Equality, hashing and toString
 * cover all four components in declaration order. So two records for the same file and collection
 * that differ only in isInput are neither equal nor do they share a hash code.
 */
package tech.raltarel.errorprone.documentation;

import com.google.common.collect.ImmutableList;

import java.net.URI;

final class AutoValue_RefasterRuleCollectionTestExtractor_RefasterTestCases
    extends RefasterRuleCollectionTestExtractor.RefasterTestCases {

  private final URI source;

  private final String ruleCollection;

  private final boolean isInput;

  private final ImmutableList<RefasterRuleCollectionTestExtractor.RefasterTestCase> testCases;

  /**
   * isInput is assigned between the null checks without one of its own. The remaining checks still
   * throw in parameter order, source first, then ruleCollection, then testCases.
   */
  AutoValue_RefasterRuleCollectionTestExtractor_RefasterTestCases(
      URI source,
      String ruleCollection,
      boolean isInput,
      ImmutableList<RefasterRuleCollectionTestExtractor.RefasterTestCase> testCases) {
    if (source == null) {
      throw new NullPointerException("Null source");
    }
    this.source = source;
    if (ruleCollection == null) {
      throw new NullPointerException("Null ruleCollection");
    }
    this.ruleCollection = ruleCollection;
    this.isInput = isInput;
    if (testCases == null) {
      throw new NullPointerException("Null testCases");
    }
    this.testCases = testCases;
  }

  @Override
  URI source() {
    return source;
  }

  @Override
  String ruleCollection() {
    return ruleCollection;
  }

  @Override
  boolean isInput() {
    return isInput;
  }

  @Override
  ImmutableList<RefasterRuleCollectionTestExtractor.RefasterTestCase> testCases() {
    return testCases;
  }

  @Override
  public String toString() {
    return "RefasterTestCases{"
        + "source=" + source + ", "
        + "ruleCollection=" + ruleCollection + ", "
        + "isInput=" + isInput + ", "
        + "testCases=" + testCases
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RefasterRuleCollectionTestExtractor.RefasterTestCases) {
      RefasterRuleCollectionTestExtractor.RefasterTestCases that =
          (RefasterRuleCollectionTestExtractor.RefasterTestCases) o;
      // isInput is compared with == as a primitive. The other components call equals on this
      // side's non-null fields, and testCases compares its elements in order.
      return this.source.equals(that.source())
          && this.ruleCollection.equals(that.ruleCollection())
          && this.isInput == that.isInput()
          && this.testCases.equals(that.testCases());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= source.hashCode();
    h$ *= 1000003;
    h$ ^= ruleCollection.hashCode();
    h$ *= 1000003;
    // isInput adds 1231 when true and 1237 when false. The two intermediate values therefore
    // differ, and multiplying by the odd 1000003 keeps them distinct under int wraparound. XORing
    // in the same testCases hash keeps them distinct too, so the final hashes of records differing
    // only in isInput always differ.
    h$ ^= isInput ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= testCases.hashCode();
    return h$;
  }

}
