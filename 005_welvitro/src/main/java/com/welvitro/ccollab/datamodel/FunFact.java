package com.welvitro.ccollab.datamodel;

import com.welvitro.util.commons.ArrayUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Engine object to manipulate data about "Fun Facts".
 */

public final class FunFact extends EngineObjectBase<FunFact, FunFactData>
{
	/**
	 * Constructor
	 * 
	 * @param engine
	 *        The engine.
	 * @param data
	 *        The underlying data handler.
	 */
	public FunFact(Engine engine, FunFactData data)
	{
		super(engine, data);
	}

	/** An empty array, for uniformity. */
	public static final FunFact[] EMPTY_ARRAY = new FunFact[0];

	/**
	 * Maximum number of characters that a "custom" fun fact can have.
	 */
	public static final int MAX_CUSTOM_FUN_FACT_LENGTH = 255;

	/**
	 * Replaces all current fun facts with the set of custom ("plain text") facts specified,
	 * in the order specified, skipping blank and duplicate entries. Existing fun facts
	 * are reused for the new text, further ones are created, and leftover ones are deleted.
	 * 
	 * @param newCustomFunFactInput
	 *        New "custom" text fun facts to save.
	 * @param engine
	 *        Engine to use for loading current fun facts and creating new ones.
	 */
	public static void setAllFunFactsPlainText(Engine engine, String[] newCustomFunFactInput) {
		// A null input array throws NullPointerException when its length is read below.
		List<FunFact> currentFacts = engine.funFactsGet();

		// Notes: order is user input order, filter empty and duplicate facts
		LinkedHashSet<String> newCustomFunFactActual = new LinkedHashSet<String>(newCustomFunFactInput.length * 2);
		for (String newFact : newCustomFunFactInput) {
			// Duplicates are compared exactly, so "tip" and "tip " are both kept. Blank entries
			// are skipped.
			if (FunFact.isValidFunFact(newFact) && !newCustomFunFactActual.contains(newFact))
				newCustomFunFactActual.add(newFact);
		}

		// Facts are reused by position. For example, 3 current facts and input {"a", " ", "a",
		// "b"} gives facts 0 and 1 updated to "a" and "b", and fact 2 deleted.
		int currentFactIdx = 0;
		for (String newFact : newCustomFunFactActual)
		{
			// Reuse an existing fact if available, otherwise create a new one
			if (currentFactIdx < currentFacts.size()) {
				// Current fact exists - update plain text
				currentFacts.get(currentFactIdx).setPlainTextFact(newFact);
				currentFactIdx++;
			} else {
				// Create a new fact with the plain text
				engine.funFactCreate(newFact);
			}
		}

		// Delete leftover facts
		while (currentFactIdx < currentFacts.size()) {
			// Runs only when the input has fewer valid distinct facts than are stored. An
			// all-blank input deletes every fact.
			currentFacts.get(currentFactIdx++).delete();
		}
	}

	/**
	 * Returns complete list of all stored fun fact plain text values.
	 * 
	 * @param engine
	 *        Engine to use for loading facts.
	 * @return
	 *         All fun fact plain text strings.
	 */
	public static String[] getFunFactsPlainText(Engine engine) {
		List<FunFact> facts = engine.funFactsGet();
		ArrayList<String> factText = new ArrayList<String>(facts.size());
		for (FunFact fact : facts) {
			factText.add(fact.getPlainTextFact());
		}
		// Returns an empty array when no facts are stored.
		return factText.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
	}

	/**
	 * Tests whether a fun fact is "valid" - say whether it has any "real" content.
	 * If a fun fact is not valid, it should not be stored in the data store.
	 * 
	 * @param plainText
	 *            Potential fun fact plain text
	 * @return
	 *         If the fun fact is valid.
	 */
	static boolean isValidFunFact(String plainText) {
		return StringUtils.isNotBlank(plainText);
	}

	/**
	 * Textual value of the fact.
	 *
	 * @return The fact's textual representation.
	 */
	public String getPlainTextFact()
	{
		return data.fact;
	}

	/**
	 * Change the plain text value of a fact.
	 *
	 * @param fact The new plain text value of the fact
	 */
	public void setPlainTextFact(String fact)
	{
		data.fact = fact;
	}

	public String toString() {
		return getPlainTextFact();
	}
}
