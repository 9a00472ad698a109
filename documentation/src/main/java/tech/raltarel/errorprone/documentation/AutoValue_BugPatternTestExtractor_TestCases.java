/*
 * Immutable value grouping a source URI, a test class name and that class's TestCase list,
 * rejecting null for any of the three at construction. Equality, hashing and the string form all
 * cover these three fields.
 */
package tech.raltarel.errorprone.documentation;

import com.google.common.collect.ImmutableList;

import java.net.URI;

final class AutoValue_BugPatternTestExtractor_TestCases
    extends BugPatternTestExtractor.TestCases {

  private final URI source;

  private final String testClass;

  private final ImmutableList<BugPatternTestExtractor.TestCase> testCases;

  AutoValue_BugPatternTestExtractor_TestCases(
      URI source,
      String testClass,
      ImmutableList<BugPatternTestExtractor.TestCase> testCases) {
    // Arguments are checked in order, so the exception message names the first null one, for
    // example source before testClass.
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
  ImmutableList<BugPatternTestExtractor.TestCase> testCases() {
    return testCases;
  }

  @Override
  public String toString() {
    // The URI and the list appear through their own toString output, so nested TestCase values
    // print in their TestCase{...} form.
    return "TestCases{"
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
    // Compares via the accessors of the abstract type rather than this class's fields, so other
    // TestCases implementations with equal values also match.
    if (o instanceof BugPatternTestExtractor.TestCases) {
      BugPatternTestExtractor.TestCases that = (BugPatternTestExtractor.TestCases) o;
      return this.source.equals(that.source())
          && this.testClass.equals(that.testClass())
          && this.testCases.equals(that.testCases());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The fields are folded in a fixed order (source, testClass, testCases), so the same values
    // always give the same hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.source.hashCode();
    h$ *= 1000003;
    h$ ^= this.testClass.hashCode();
    h$ *= 1000003;
    h$ ^= this.testCases.hashCode();
    return h$;
  }

}
