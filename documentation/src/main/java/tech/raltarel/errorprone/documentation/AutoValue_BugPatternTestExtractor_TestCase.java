/*
 * Immutable value pairing a class-under-test name with its list of test entries, rejecting null
 * for either at construction. Equality and hashing both use these two fields, so the two stay
 * consistent.
 */
package tech.raltarel.errorprone.documentation;

import com.google.common.collect.ImmutableList;

final class AutoValue_BugPatternTestExtractor_TestCase extends BugPatternTestExtractor.TestCase {

  private final String classUnderTest;

  private final ImmutableList<BugPatternTestExtractor.TestEntry> entries;

  AutoValue_BugPatternTestExtractor_TestCase(
      String classUnderTest,
      ImmutableList<BugPatternTestExtractor.TestEntry> entries) {
    // Fields are checked in parameter order, so when both are null the exception names
    // classUnderTest.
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
    return "TestCase{"
        + "classUnderTest=" + classUnderTest + ", "
        + "entries=" + entries
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares through the abstract type's accessors, so any TestCase implementation with equal
    // fields counts as equal.
    if (o instanceof BugPatternTestExtractor.TestCase) {
      BugPatternTestExtractor.TestCase that = (BugPatternTestExtractor.TestCase) o;
      return this.classUnderTest.equals(that.classUnderTest())
          && this.entries.equals(that.entries());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds each field in declaration order: multiply by 1000003, then XOR in that field's hash;
    // int overflow simply wraps.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.classUnderTest.hashCode();
    h$ *= 1000003;
    h$ ^= this.entries.hashCode();
    return h$;
  }

}
