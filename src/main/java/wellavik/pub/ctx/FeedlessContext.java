package wellavik.pub.ctx;

import wellavik.pub.spec.IntField;
import wellavik.pub.spec.StringField;

/** Just a "namespace" */
public interface FeedlessContext {
  StringField SURVEY_NAME = new StringField("m__feedless"); // name of the feedless survey the Ballot was invited to

  /**
   * Constants only; implementing the interface adds no behaviour.
   */
  IntField BLOCK_SECONDS = new IntField("m__feedless_block_seconds");
  StringField REFERRER = new StringField("m__feedless_referrer");
  /**
   * Stored as an int; nothing here ties it to the ordinals of Type.
   */
  IntField TYPE = new IntField("m__feedless_type");
  StringField URL_PARAMETERS = new StringField("m__feedless_url_parameters");

  /**
   * How the Ballot arrived.
   */
  public enum Type { NORMAL, ANGEL; }
}
