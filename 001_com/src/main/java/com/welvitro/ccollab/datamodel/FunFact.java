package com.welvitro.ccollab.datamodel;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.Strings;
import com.welvitro.util.commons.ArrayUtils;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

public final class FunFact extends EngineObjectBase<FunFact, FunFactData>
{
    @SuppressWarnings("hiding")
    public static final FunFact[] EMPTY_ARRAY = new FunFact[0];

    public static final int MAX_CUSTOM_FUN_FACT_LENGTH = 255;

    // The number of built in fun facts.  Only safe to add builtin facts to the end of the list
    // and never delete/change any!
    private static final int NUM_BUILTIN_FACTS = 5;

    // Cache the heaviest fun fact implementations, since they need database queries.
    private static final Cache<String, String> cacheFunFactData = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.HOURS).build();

    public FunFact(Engine inEngine, FunFactData inData)
    {
        super(inEngine, inData);
    }

    public static void setAllFunFactsPlainText(final Engine engine, String[] newCustomFunFactInput)
    {
        List<FunFact> currentFacts = engine.funFactsGet();

        // Update all current facts that will still exist, create new facts for anything new, delete old ones

        // Only add a fact if it's not blank/duplicate to an existing fact from the input
        LinkedHashSet<String> newCustomFunFactActual = new LinkedHashSet<String>(newCustomFunFactInput.length * 2);
        for (final String newFact : newCustomFunFactInput)
        {
            if (isValidFunFact(newFact) && !newCustomFunFactActual.contains(newFact))
            {
                newCustomFunFactActual.add(newFact);
            }
        }

        // Existing rows are reused by position and overwritten with the new text; only the surplus
        // is created or deleted.
        int currentFactIdx = 0;
        for (final String newFact : newCustomFunFactActual)
        {
            if (currentFactIdx < currentFacts.size())
            {
                currentFacts.get(currentFactIdx).setPlainTextFact(newFact);
                ++currentFactIdx;
                continue;
            }

            engine.funFactCreate(newFact);
        }

        // If there are any leftover current facts, delete them
        while (currentFactIdx < currentFacts.size())
        {
            // Reached only when the new list is shorter than the stored one.
            currentFacts.get(currentFactIdx++).delete();
        }
    }

    public static String[] getFunFactsPlainText(final Engine engine)
    {
        List<FunFact> facts = engine.funFactsGet();

        ArrayList<String> factText = new ArrayList<String>(facts.size());
        for (final FunFact fact : facts)
        {
            factText.add(fact.getPlainTextFact());
        }

        return factText.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
    }

    static boolean isValidFunFact(String plainText)
    {
        return StringUtils.isNotBlank(plainText);
    }

    public String getPlainTextFact()
    {
        return data.fact;
    }

    public void setPlainTextFact(final String fact)
    {
        data.fact = fact;
    }

    @Override
    public String toString()
    {
        return getPlainTextFact();
    }

    public static String getFunFact(final Engine engine, int selectedFunFactIndex)
    {
        int numCustomFacts = engine.funFactsCount();
        boolean builtinFactsEnabled = engine.getSystemGlobals().getFunFactsAutoEnabled();
        try
        {
            // The defect total is cached as a string for an hour, so new defects show up in the
            // facts late.
            int totalDefects = Integer.parseInt(cacheFunFactData.get("totalDefects", new Callable<String>()
            {
                @Override
                public String call()
                {
                    return String.valueOf(engine.defectCount());
                }
            }));

            // Builtin facts are only offered when enabled and there are defects to talk about
            int numTotalFacts = numCustomFacts;
            if (builtinFactsEnabled && totalDefects > 0)
                numTotalFacts += NUM_BUILTIN_FACTS;

            if (numTotalFacts == 0)
            {
                return null;
            }

            // If the selected fact index is less than the count of facts, it's using the server based fact, 
            // otherwise it's one of the built in facts (offset by the number of server based facts)
            selectedFunFactIndex %= numTotalFacts;

            // Custom facts come first, then the builtin facts.
            if (selectedFunFactIndex < numCustomFacts)
            {
                List<FunFact> facts = engine.funFactsGet();
                return facts.get(selectedFunFactIndex).getPlainTextFact();
            }

            // The builtin facts below run only when totalDefects > 0, so dividing by it is
            // guarded.
            final int builtinFactIndex = selectedFunFactIndex - numCustomFacts;

            return cacheFunFactData.get(String.valueOf(builtinFactIndex), new Callable<String>()
            {
                @Override
                public String call()
                {
                    switch (builtinFactIndex)
                    {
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
                        // Reached when NUM_BUILTIN_FACTS has no matching switch case
                        throw new RuntimeException("Unexpected builtin fun fact index: " + builtinFactIndex);
                    }
                }
            });
        }
        catch (ExecutionException e)
        {
            throw new RuntimeException("Can't get/put data to fun fact cache: " + e);
        }
    }

    // Returns e.g. "<user> found the 5,642nd defect 4 minutes ago.  Nice work!"
    private static String getBuiltinLatestDefectFunFact(Engine engine, int totalDefects)
    {
        ICollaboratorStoredProcedures procs = engine.getImplData().getStoredProcedures();
        // The defect with the highest id is taken to be the latest one.
        Defect latestDefect = engine.loadEngineObjectById(Defect.class, procs.queryMaxId("defect").intValue());
        return MessageFormat.format("{0} found the {1} {2} {3} ago.  Nice work!",
                latestDefect.getCreator().getDisplayName(),
                Strings.getOrdinalText(totalDefects, true),
                engine.getSystemGlobals().getDefectLabelSingular(), 
                SmartBearUtils.getRoundedDurationString(System.currentTimeMillis() - latestDefect.getCreationDate().getTime(), false));
    }

    // Returns e.g. "We've completed 493 reviews.\n\nRight now there are 12 more in progress."
    private static String getBuiltinNumReviewsFunFact(Engine engine)
    {
        int numReviewsInProgress = 0;
        for (Phase p : Phase.values())
        {
            if (p.inProgress()) numReviewsInProgress += engine.reviewCountInPhase(p);
        }
        int numReviewsCompleted = engine.reviewCountInPhase(Phase.COMPLETED);
        return MessageFormat.format(
                "We''ve completed {0,number,integer} reviews.\n\nRight now {1,choice,0#there are no|1#there is one|1<there are {1,number,integer}} more in progress.",
                numReviewsCompleted, numReviewsInProgress);
    }

    // Returns e.g. "Together we've saved 47,098 hours of debugging time through code reviews.\n\nWe've spent 5,864 hours doing those reviews."
    private static String getBuiltinHoursSavedFunFact(Engine engine, int totalDefects)
    {
        // The long multiply avoids int overflow, and the division truncates: a raw total of 7,200
        // gives 7,200,000 / 3,600,000 = 2 hours.
        final long reviewActivityHours = engine.activityTotalDuration(null, null, 'R') * 1000L
                / 3600000L;
        return MessageFormat
                .format("Together we''ve saved {0,number,integer} hours of debugging time through code reviews.\n\nWe''ve spent {1,number,integer} hours doing those reviews.",
                        totalDefects * 7,
                        reviewActivityHours);
    }

    // Returns e.g. "Our reviews uncover new bugs 64% of the time"
    private static String getBuiltinBugsFoundOddsFunFact(Engine engine)
    {
        // A crude approximation from review counts.
        int numReviewsWithDefects = engine.reviewCountWithDefects();
        int numReviews = engine.reviewCountInPhase(Phase.COMPLETED);
        // The divisor is raised to at least the number of reviews with defects so the ratio never
        // exceeds 1, and to at least 1 so it never divides by zero.
        if (numReviewsWithDefects > numReviews)
            numReviews = numReviewsWithDefects;
        if (numReviews < 1)
            numReviews = 1;

        // The percent format scales the fraction, so 0.64 prints as 64%.
        return MessageFormat.format("Our reviews uncover new bugs {0,number,percent} of the time",
                (double) numReviewsWithDefects / (double) numReviews);
    }

    // Returns e.g. "We find a defect every 11 minutes during code review."
    private static String getBuiltinDefectDiscoveryRateFunFact(Engine engine, int totalDefects)
    {
        final double reviewActivityMinutes = engine.activityTotalDuration(null, null, 'R').doubleValue() * 1000.0
                / 60000.0;
        // Truncates twice: a raw total of 6,000 gives 100 minutes, and 100 minutes over 30 defects
        // gives 3.
        final int minutes = (int) (reviewActivityMinutes) / totalDefects;
        StringBuilder funFact = new StringBuilder();
        funFact.append("We find a ").append(
                engine.getSystemGlobals().getDefectLabelSingular()).append(" every ");
        // Rates of 0 or 1 minute both print as "every minute".
        if (minutes <= 1)
        {
            funFact.append("minute");
        }
        else
        {
            funFact.append(NumberFormat.getIntegerInstance().format(minutes)).append(" minutes");
        }
        funFact.append(" during code review.");

        return funFact.toString();
    }
}
