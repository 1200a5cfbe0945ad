package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.Strings;
import org.apache.commons.lang3.ArrayUtils;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Fun facts management is performed via this class.<br>
 * Custom fun facts are stored in the engine; builtin fun facts are computed from engine statistics.
 */
public final class FunFact extends EngineObjectBase<FunFact, FunFactData> {
  public static final FunFact[] EMPTY_ARRAY = new FunFact[0];
  /**
   * Max allowed length for a user-entered Fun Fact.
   */
  public static final int MAX_CUSTOM_FUN_FACT_LENGTH = 255;

  public FunFact(Engine engine, FunFactData data) {
    super(engine, data);
  }

  /**
   * Replaces the custom fun facts with the distinct non-blank entries of the given array,
   * reusing existing fun fact objects where possible.
   *
   * @param engine                   engine
   * @param newCustomFunFactInput    new fun facts, where some of the elements may be blank or null.
   */
  public static void setAllFunFactsPlainText(Engine engine, String[] newCustomFunFactInput) {
    List<FunFact> currentFacts = engine.funFactsGet();
    // Insertion order is kept and duplicates collapse to their first occurrence, so the stored
    // facts follow the input order. A null array throws here.
    LinkedHashSet<String> newCustomFunFactActual = new LinkedHashSet<String>(newCustomFunFactInput.length * 2);
    for (String newFact : newCustomFunFactInput) {
      // Null and blank entries are dropped, so an input of only blanks deletes every custom fact.
      if (isValidFunFact(newFact) && !newCustomFunFactActual.contains(newFact)) {
        newCustomFunFactActual.add(newFact);
      }
    }
    // Existing facts are reused in list order. For example, 3 stored and 5 new gives 3 overwritten
    // and 2 created, while 5 stored and 2 new gives 2 overwritten and 3 deleted.
    int currentFactIdx = 0;
    for (String newFact : newCustomFunFactActual) {
      if (currentFactIdx < currentFacts.size()) {
        currentFacts.get(currentFactIdx).setPlainTextFact(newFact);
        currentFactIdx++;
      }
      else {
        engine.funFactCreate(newFact);
      }
    }
    // Any stored facts beyond the new count are deleted.
    while (currentFactIdx < currentFacts.size()) {
      currentFacts.get(currentFactIdx++).delete();
    }
  }

  public static String[] getFunFactsPlainText(Engine engine) {
    List<FunFact> facts = engine.funFactsGet();
    ArrayList<String> factText = new ArrayList<String>(facts.size());
    for (FunFact fact : facts) {
      factText.add(fact.getPlainTextFact());
    }
    return factText.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
  }

  static boolean isValidFunFact(String plainText) {
    return StringUtils.isNotBlank(plainText);
  }

  public String getPlainTextFact() {
    return data.fact;
  }

  public void setPlainTextFact(String fact) {
    data.fact = fact;
  }

  /**
   * Does not return HTML!
   *
   * @return plain text fun fact
   */
  @Override
  public String toString() {
    return getPlainTextFact();
  }

  /**
   * Selects a fun fact among the custom fun facts followed by the builtin fun facts.
   * Builtin fun facts are only included if enabled and at least one defect exists.
   *
   * @param engine   engine
   * @param selector used to compute an index into the fun facts list
   * @return plain text fun fact, or null if there are no fun facts
   */
  public static String getFunFact(Engine engine, int selector) {
    int numCustomFacts = engine.funFactsCount();
    boolean builtinFactsEnabled = engine.getSystemGlobals().getFunFactsAutoEnabled();
    int totalDefects = engine.defectCount();
    int numTotalFacts = numCustomFacts;
    // Builtin facts need at least one defect because the discovery-rate fact divides by
    // totalDefects and the latest-defect fact loads an existing defect.
    if (builtinFactsEnabled && totalDefects > 0) {
      numTotalFacts += FunFact.NUM_BUILTIN_FACTS;
    }
    if (numTotalFacts == 0) {
      return null;
    }
    // Java's % keeps the sign of selector, so only a non-negative selector lands in [0,
    // numTotalFacts). For example, selector 12 with 3 custom facts plus 5 builtin facts gives 12 %
    // 8 = 4, which is builtin index 1 (discovery rate).
    selector = selector % numTotalFacts;
    if (selector < numCustomFacts) {
      return engine.funFactsGet().get(selector).getPlainTextFact();
    }
    int builtinFactIndex = selector - numCustomFacts;
    // The case order decides which selector picks which fact. The cases must cover exactly 0 to
    // NUM_BUILTIN_FACTS - 1.
    switch (builtinFactIndex) {
      case 0:
        return getBuiltinBugsFoundOddsFunFact(engine);
      case 1:
        return getBuiltinDefectDiscoveryRateFunFact(engine, totalDefects);
      case 2:
        return getBuiltinHoursSavedFunFact(engine, totalDefects);
      case 3:
        return getBuiltinLatestDefectFunFact(engine, totalDefects);
      case 4:
        return getBuiltinNumReviewsFunFact(engine);
      default:
        throw new RuntimeException("Unexpected builtin fun fact index: " + builtinFactIndex);
    }
  }

  /**
   * Number of builtin fun facts.
   * <p/>
   * Note: Make sure to adjust NUM_BUILTIN_FACTS if the builtin list in getFunFact changes.
   */
  private static final int NUM_BUILTIN_FACTS = 5;

  private static String getBuiltinLatestDefectFunFact(Engine engine, int totalDefects) {
    ICollaboratorStoredProcedures storedProcs = engine.getImplData().getStoredProcedures();
    // The latest defect is taken to be the one with the highest id.
    Defect latestDefect = engine.loadEngineObjectById(Defect.class, storedProcs.queryMaxId("defect").intValue());
    return MessageFormat.format("{0} found the {1} {2} {3} ago.  Nice work!",
      latestDefect.getCreator().getDisplayName(),
      Strings.getOrdinalText(totalDefects, true),
      engine.getSystemGlobals().getDefectLabelSingular(),
      SmartBearUtils.getRoundedDurationString(System.currentTimeMillis() - latestDefect.getCreationDate().getTime(),
        false));
  }

  private static String getBuiltinNumReviewsFunFact(Engine engine) {
    int numReviewsInProgress = 0;
    // This sums the counts of every phase that reports itself as in progress.
    for (Phase phase : Phase.values()) {
      if (phase.inProgress()) {
        numReviewsInProgress += engine.reviewCountInPhase(phase);
      }
    }
    int numReviewsCompleted = engine.reviewCountInPhase(Phase.COMPLETED);
    // '' is a literal apostrophe in MessageFormat. The choice pattern prints "there are no" for 0,
    // "there is one" for 1, and the number for anything above 1.
    return MessageFormat.format("We''ve completed {0,number,integer} reviews.\n" +
      "\n" +
      "Right now {1,choice,0#there are no|1#there is one|1<there are {1,number,integer}} more in progress.",
      numReviewsCompleted, numReviewsInProgress);
  }

  private static String getBuiltinHoursSavedFunFact(Engine engine, int totalDefects) {
    /* Only the time spent within reviews is included.
     */
    long reviewActivityHours = engine.activityTotalDuration(null, null, 'R') * 1000/*ms/sec*/ / (60 * 60 * 1000);
    return MessageFormat.format("Together we''ve saved {0,number,integer} hours of debugging time through code reviews.\n" +
      "\n" +
      "We''ve spent {1,number,integer} hours doing those reviews.",
      totalDefects * 7, reviewActivityHours);
  }

  private static String getBuiltinBugsFoundOddsFunFact(Engine engine) {
    int numReviewsWithDefects = engine.reviewCountWithDefects();
    int numReviewsCompleted = engine.reviewCountInPhase(Phase.COMPLETED);

    /* Keep the ratio at most 100% and avoid dividing by zero.
     */
    int numReviews = numReviewsCompleted;
    if (numReviewsWithDefects > numReviews) numReviews = numReviewsWithDefects;
    if (numReviews < 1) numReviews = 1;
    // Percent format multiplies by 100. For example, 3 reviews with defects out of 4 gives 0.75,
    // shown as 75%.
    return MessageFormat.format("Our reviews uncover new bugs {0,number,percent} of the time",
      (numReviewsWithDefects / (double) numReviews));
  }

  private static String getBuiltinDefectDiscoveryRateFunFact(Engine engine, int totalDefects) {
    /* Only the time spent within reviews is included.
     */
    double reviewActivityMinutes = engine.activityTotalDuration(null, null, 'R') * 1000/*ms/sec*/ / (double) (60 * 1000);
    // The cast applies before the division, so whole minutes are divided as integers. For example,
    // 90.5 minutes and 4 defects gives 22. totalDefects is above 0 whenever getFunFact calls this.
    int minutes = (int) reviewActivityMinutes / totalDefects;

    /* It doesn't make sense to say we find a defect every 1 minutes.
     */
    StringBuilder funFact = new StringBuilder();
    funFact.append("We find a ").append(engine.getSystemGlobals().getDefectLabelSingular()).append(" every ");
    // This also covers 0, when there is less than a minute of review time per defect.
    if (minutes <= 1) {
      funFact.append("minute");
    }
    else {
      // The number is formatted with the default locale's grouping, e.g. 1,500.
      funFact.append(NumberFormat.getIntegerInstance().format((long) minutes)).append(" minutes");
    }
    funFact.append(" during code review.");
    return funFact.toString();
  }
}
