/*
 * Holds one replacement test entry, a path with the input code and the code expected after
 * rewriting, as an immutable value; equality, hash and text form use all three fields.
 */
package tech.raltarel.errorprone.documentation;

/** Immutable value holder of a replacement test entry: a source path, its input and output. */
final class AutoValue_BugPatternTestExtractor_ReplacementTestEntry
    extends BugPatternTestExtractor.ReplacementTestEntry {

  private final String path;

  private final String input;

  private final String output;

  /**
   * Checks path, input and output for null in that order, so the first null argument is the one
   * named in the exception message.
   */
  AutoValue_BugPatternTestExtractor_ReplacementTestEntry(
      String path,
      String input,
      String output) {
    if (path == null) {
      throw new NullPointerException("Null path");
    }
    this.path = path;
    if (input == null) {
      throw new NullPointerException("Null input");
    }
    this.input = input;
    if (output == null) {
      throw new NullPointerException("Null output");
    }
    this.output = output;
  }

  @Override
  String path() {
    return path;
  }

  @Override
  String input() {
    return input;
  }

  @Override
  String output() {
    return output;
  }

  @Override
  public String toString() {
    return "ReplacementTestEntry{"
        + "path=" + path + ", "
        + "input=" + input + ", "
        + "output=" + output
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any ReplacementTestEntry implementation and compares the three fields through its
    // accessors.
    if (o instanceof BugPatternTestExtractor.ReplacementTestEntry) {
      BugPatternTestExtractor.ReplacementTestEntry that = (BugPatternTestExtractor.ReplacementTestEntry) o;
      return this.path.equals(that.path())
          && this.input.equals(that.input())
          && this.output.equals(that.output());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies by 1000003 and then XORs in each field's hash, path first, wrapping on overflow,
    // so the order of the fields affects the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= path.hashCode();
    h$ *= 1000003;
    h$ ^= input.hashCode();
    h$ *= 1000003;
    h$ ^= output.hashCode();
    return h$;
  }

}
