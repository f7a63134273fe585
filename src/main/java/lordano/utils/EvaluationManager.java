package lordano.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.log4j.Category;

/**
 * Checks the evaluation record, a serialized {@link Evaluation} in the init directory. No record
 * is ever created here: without a valid one the copy may not run.
 */
public class EvaluationManager {
  private static Category logger = Category.getInstance("lordano.utils.EvaluationManager");
  public static final String EVALUATION_PATH = System.getProperty("user.dir") + File.separator
      + "init" + File.separator + "evaluation.key";

  private Evaluation evaluation;

  public EvaluationManager() {
    evaluation = readEvaluation();
  }

  /**
   * @return true when the record exists, has not expired and the clock was not moved back; the
   * record is then stamped with this use. Otherwise says why and returns false.
   */
  public boolean checkIfValid() {
    String reason = null;
    if (evaluation == null)
      reason = "No valid evaluation key was found";
    else if (!evaluation.checkTheEnd())
      reason = "The evaluation period ended on " + evaluation.getDisplayDate();
    else {
      try {
        if (!evaluation.checkConsistency())
          reason = "The system date is earlier than the last use of the program";
      }
      catch (NullPointerException e) {
        reason = "The evaluation key is not valid";
      }
    }
    if (reason != null) {
      logger.warn("Evaluation refused: " + reason);
      String[] msg = {reason, "The program will exit now"};
      Handler.instance().popMessage(msg, "Evaluation", "error");
      return false;
    }
    evaluation.setLastDate();
    try {
      ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(EVALUATION_PATH));
      out.writeObject(evaluation);
      out.close();
    }
    catch (Exception e) {
      logger.error("Problem writing the evaluation key", e);
    }
    return true;
  }

  /** @return the evaluation record or null */
  public Evaluation getEvaluation() {
    return evaluation;
  }

  private Evaluation readEvaluation() {
    File file = new File(EVALUATION_PATH);
    if (!file.exists())
      return null;
    try {
      ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
      Object o = in.readObject();
      in.close();
      return o instanceof Evaluation ? (Evaluation) o : null;
    }
    catch (Exception e) {
      logger.error("Problem reading the evaluation key", e);
      return null;
    }
  }
}
