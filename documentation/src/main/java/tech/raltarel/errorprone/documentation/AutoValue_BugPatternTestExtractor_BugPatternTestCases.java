/*
 * Groups the bug-pattern test cases found in one test class, together with that class's source URI
 * and name. All three components must be non-null at construction and are stored as passed. The
 * accessors return them unchanged, and equals, hashCode and toString are all built from them in
 * declaration order.
 */
package tech.raltarel.errorprone.documentation;

import com.google.common.collect.ImmutableList;

import java.net.URI;

final class AutoValue_BugPatternTestExtractor_BugPatternTestCases extends BugPatternTestExtractor.BugPatternTestCases {

  private final URI source;

  private final String testClass;

  private final ImmutableList<BugPatternTestExtractor.BugPatternTestCase> testCases;

  /**
   * Null checks run in parameter order, so the first null among source, testClass and testCases is
   * the one named in the exception.
   */
  AutoValue_BugPatternTestExtractor_BugPatternTestCases(
      URI source,
      String testClass,
      ImmutableList<BugPatternTestExtractor.BugPatternTestCase> testCases) {
    if (source == null) {
      throw new NullPointerException("Null source");
    }
    this.source = source;
    if (testClass == null) {
      throw new NullPointerException("Null testClass");
    }
    this.testClass = testClass;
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
  String testClass() {
    return testClass;
  }

  @Override
  ImmutableList<BugPatternTestExtractor.BugPatternTestCase> testCases() {
    return testCases;
  }

  @Override
  public String toString() {
    return "BugPatternTestCases{"
        + "source=" + source + ", "
        + "testClass=" + testClass + ", "
        + "testCases=" + testCases
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any implementation of the parent type can be equal to this one if its accessors return equal
    // values. The testCases lists compare in order, so the same cases reordered are not equal.
    if (o instanceof BugPatternTestExtractor.BugPatternTestCases) {
      BugPatternTestExtractor.BugPatternTestCases that = (BugPatternTestExtractor.BugPatternTestCases) o;
      return this.source.equals(that.source())
          && this.testClass.equals(that.testClass())
          && this.testCases.equals(that.testCases());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Same multiply-by-1000003-then-XOR chain over source, testClass and testCases in that order.
    // Swapping the values of two components generally changes the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= source.hashCode();
    h$ *= 1000003;
    h$ ^= testClass.hashCode();
    h$ *= 1000003;
    h$ ^= testCases.hashCode();
    return h$;
  }

}
