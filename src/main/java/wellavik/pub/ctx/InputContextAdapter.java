/*
 * Presents a Ballot and its InputData as one InputContext. Context calls such as getBox, runScript
 * and getField go to the ballot through ContextWrapper. String input and arguments go to
 * inputData. Translations come from the ballot's spec.
 */
package wellavik.pub.ctx;

import common.TypedMap;

import java.util.List;

import wellavik.i18n.WellavikI18N;
import wellavik.pub.feed.Ballot;
import wellavik.pub.spec.WellavikText;

/**
 * This adapter combines a Ballot with its InputData
 * to create a unified InputContext.
 */
public class InputContextAdapter extends Context.ContextWrapper implements InputContext {

  protected final InputData inputData;
  protected final Ballot ball;
  private final InputLifeCycleHandler lcHandler;
  public InputContextAdapter(Ballot ballot, InputData inputData) {
    super(ballot);
    this.ball = ballot;
    this.inputData = inputData;
    // The handler gets this adapter rather than the bare ballot, so it sees both ballot fields and
    // input data; it is created once per adapter.
    lcHandler = new InputLifeCycleHandler(ball, this);
  }


  public String getString(String key) {
   return inputData.getString(key);
  }

  public List<String> getStrings(String key) {
    return inputData.getStrings(key);
  }

  @Override
  public TypedMap getArguments() {
    return inputData.getArguments();
  }

  @Override
  public void setArguments(TypedMap arguments) {
    inputData.setArguments(arguments);
  }

  @Override
  public String getTranslationFor(WellavikText trans) {
    // Looks up the spec's text for trans, then passes it with this context to simpleTranslate.
    return WellavikI18N.simpleTranslate ( this, ball.getSpec().getTranslationFor(trans));
  }

  @Override
  public InputLifeCycleHandler getLifeCycleHandler() {
    return lcHandler;
  }

}
