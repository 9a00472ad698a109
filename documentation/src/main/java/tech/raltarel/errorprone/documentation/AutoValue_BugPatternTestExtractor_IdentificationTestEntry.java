/*
 * Holds one identification test entry, a path and its code, as an immutable value whose equality,
 * hash and text form all come from both fields.
 */
package tech.raltarel.errorprone.documentation;

/** Immutable value holder of an identification test entry: a source path and its code. */
final class AutoValue_BugPatternTestExtractor_IdentificationTestEntry
    extends BugPatternTestExtractor.IdentificationTestEntry {

  private final String path;

  private final String code;

  /**
   * Rejects a null for either field up front, so the accessors, equals and hashCode never meet
   * one.
   */
  AutoValue_BugPatternTestExtractor_IdentificationTestEntry(
      String path,
      String code) {
    if (path == null) {
      throw new NullPointerException("Null path");
    }
    this.path = path;
    if (code == null) {
      throw new NullPointerException("Null code");
    }
    this.code = code;
  }

  @Override
  String path() {
    return path;
  }

  @Override
  String code() {
    return code;
  }

  @Override
  public String toString() {
    return "IdentificationTestEntry{"
        + "path=" + path + ", "
        + "code=" + code
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Matches any IdentificationTestEntry implementation through its accessors, not only this
    // class.
    if (o instanceof BugPatternTestExtractor.IdentificationTestEntry) {
      BugPatternTestExtractor.IdentificationTestEntry that = (BugPatternTestExtractor.IdentificationTestEntry) o;
      return this.path.equals(that.path())
          && this.code.equals(that.code());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Mixes the fields in order, multiplying by 1000003 before each XOR; int overflow wraps
    // silently.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= path.hashCode();
    h$ *= 1000003;
    h$ ^= code.hashCode();
    return h$;
  }

}
