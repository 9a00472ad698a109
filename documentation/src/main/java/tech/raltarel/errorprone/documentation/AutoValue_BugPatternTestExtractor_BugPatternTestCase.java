/*
 * Holds one bug-pattern test case as an immutable pair: the name of the class under test and its
 * list of test entries, both required non-null. Equality, hashing and toString are value-based
 * over those two components in that order.
 */
package tech.raltarel.errorprone.documentation;

import com.google.common.collect.ImmutableList;

final class AutoValue_BugPatternTestExtractor_BugPatternTestCase extends BugPatternTestExtractor.BugPatternTestCase {

  private final String classUnderTest;

  private final ImmutableList<BugPatternTestExtractor.TestEntry> entries;

  /**
   * classUnderTest is checked before entries, so a call with both null reports classUnderTest.
   */
  AutoValue_BugPatternTestExtractor_BugPatternTestCase(
      String classUnderTest,
      ImmutableList<BugPatternTestExtractor.TestEntry> entries) {
    if (classUnderTest == null) {
      throw new NullPointerException("Null classUnderTest");
    }
    this.classUnderTest = classUnderTest;
    if (entries == null) {
      throw new NullPointerException("Null entries");
    }
    this.entries = entries;
  }

  @Override
  String classUnderTest() {
    return classUnderTest;
  }

  @Override
  ImmutableList<BugPatternTestExtractor.TestEntry> entries() {
    return entries;
  }

  @Override
  public String toString() {
    return "BugPatternTestCase{"
        + "classUnderTest=" + classUnderTest + ", "
        + "entries=" + entries
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // The other side is read through the parent type's accessors. The entries lists compare
    // element by element in order, so the same entries in a different order are not equal.
    if (o instanceof BugPatternTestExtractor.BugPatternTestCase) {
      BugPatternTestExtractor.BugPatternTestCase that = (BugPatternTestExtractor.BugPatternTestCase) o;
      return this.classUnderTest.equals(that.classUnderTest())
          && this.entries.equals(that.entries());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Expands to ((1000003 ^ hash(classUnderTest)) * 1000003) ^ hash(entries), with int overflow
    // wrapping.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= classUnderTest.hashCode();
    h$ *= 1000003;
    h$ ^= entries.hashCode();
    return h$;
  }

}
