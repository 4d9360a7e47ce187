/*
 * Enumerates every argument-type tuple one function's metadata accepts, then expands each tuple
 * into signatures carrying distinct, analytic and keep flags. The constructor builds a
 * counter-style combination generator over every primitive JDBC type except OTHER and ARRAY.
 * generateAllArgs walks the tuples of each allowed arity and keeps those funcMeta.accepts
 * approves. generateSignatures crosses those tuples with the flag triples from
 * getBooleanPermuations, calling generateAllArgs first only if it has not yet run. Both getters
 * return null until their generate method has run.
 */
package com.telrator.cdms.datasource.metainfo.capabilitiesutility;

import com.telrator.cdms.function.FunctionMetaData;
import com.telrator.data.DataType;
import com.telrator.data.types.JdbcDataTypes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public class FunctionSignatureGenerator {

	/**
	 * generateAllArgs skips any arity above this value. With k sample types, arity n yields k^n
	 * tuples, so each extra argument multiplies the work by k.
	 */
	public static int MAX_ARGS = 4;

	// //
	// // Begin inner classes
	// /
	private static class DataTypeCombinationsGenerator {

		/** The set of all DataTypes we can combine */
		private DataType[] sampleDataTypes;

		/**
		 * The array keeps the set's iteration order, and that order decides the order in which
		 * tuples are produced.
		 */
		public DataTypeCombinationsGenerator(Set<DataType> allPossibles) {
			sampleDataTypes = allPossibles.toArray(new DataType[allPossibles.size()]);
		}

		public Iterator<DataType[]> iterator(int args) {
			return new DTCombinationsIter(args);
		}


		private class DTCombinationsIter implements Iterator<DataType[]> {

			private int amountOfArgs;
			/**
			 * Each entry is an index into sampleDataTypes for one argument slot; slot 0 is the
			 * fastest-changing digit of the counter.
			 */
			int[] positions;

			boolean hasNext;

			private DTCombinationsIter(int args) {
				amountOfArgs = args;
				// The counter starts at all zeros, so the first tuple repeats the first sample
				// type in every slot. With zero args the iterator yields one empty array and then
				// stops, because increment(0) immediately sees spot == amountOfArgs.
				positions = new int[args];
				hasNext = true;
			}


			/**
			 * Adds one to the mixed-radix counter with carry. With 3 types and 2 args, {2,0}
			 * becomes {0,1}. A carry past the last slot ends iteration, so exactly k^n tuples are
			 * produced.
			 */
			private void increment(int spot) {
				if (spot == amountOfArgs)
					hasNext = false;
				else {
					positions[spot]++;
					if (positions[spot] == sampleDataTypes.length) {
						positions[spot] = 0;
						increment(spot + 1);
					}
				}
			}


			@Override
			public boolean hasNext() {
				return hasNext;
			}


			@Override
			public DataType[] next() {
				if (!hasNext())
					throw new NoSuchElementException();
				else {
					// Each call builds a fresh array, so callers can keep returned tuples. The
					// counter advances only after the copy, so the current tuple is what gets
					// returned.
					DataType[] toReturn = new DataType[amountOfArgs];
					for (int i = 0; i < amountOfArgs; i++)
						toReturn[i] = sampleDataTypes[positions[i]];
					increment(0);
					return toReturn;
				}
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

		}
	}


	/**
	 * One call shape of a function: its argument types plus three flags. Both the textual form and
	 * the ordering come from toString.
	 */
	public static class FunctionSignature implements Comparable<FunctionSignature> {
		FunctionMetaData funcMeta;
		DataType[] args;
		boolean isDistinct;
		boolean isAnalytic;
		boolean isKeep;

		/**
		 * @return the args
		 */
		public DataType[] getArgs() {
			return args;
		}


		/**
		 * @return the isDistinct
		 */
		public boolean isDistinct() {
			return isDistinct;
		}


		/**
		 * @return the isAnalytic
		 */
		public boolean isAnalytic() {
			return isAnalytic;
		}


		/**
		 * @return the isKeep
		 */
		public boolean isKeep() {
			return isKeep;
		}


		public FunctionSignature(FunctionMetaData funcMeta, DataType[] args, boolean isDistinct, boolean isAnalytic,
				boolean isKeep) {
			super();
			this.funcMeta = funcMeta;
			this.args = args;
			this.isDistinct = isDistinct;
			this.isAnalytic = isAnalytic;
			this.isKeep = isKeep;
		}


		@Override
		public String toString() {
			StringBuilder result = new StringBuilder();
			result.append(funcMeta.getName() + "(");
			for (DataType arg : args)
				result.append("@" + arg.getName().toLowerCase().replace(' ', '_') + ",");
			// Drops the trailing comma; this is skipped for zero args so the opening parenthesis
			// is kept.
			if (args.length > 0)
				result.deleteCharAt(result.length() - 1);
			result.append(")");
			if (isDistinct)
				result.append(".distinct");
			if (isKeep)
				result.append(".keep");
			if (isAnalytic)
				result.append(".analytic");
			return result.toString();
		}


		/**
		 * Each array is {distinct, analytic, keep}, in the constructor's order. Analytic-true
		 * triples appear only if the analytic clause is supported, and analytic-false ones only if
		 * it is not required. Keep-true and distinct-true triples need their features supported.
		 * For example, distinct and analytic supported, keep unsupported and the clause not
		 * required gives {t,t,f}, {t,f,f}, {f,t,f}, {f,f,f}.
		 */
		public static List<boolean[]> getBooleanPermuations(FunctionMetaData funcMeta) {
			List<boolean[]> result = new ArrayList<boolean[]>(8);

			if (funcMeta.supportsDistinct()) {
				if (funcMeta.supportsAnalyticalClause()) {
					if (funcMeta.supportsKeep())
						result.add(new boolean[] { true, true, true });
					result.add(new boolean[] { true, true, false });
				}
				if (!funcMeta.analyticalClauseRequired()) {
					if (funcMeta.supportsKeep())
						result.add(new boolean[] { true, false, true });
					result.add(new boolean[] { true, false, false });
				}
			}
			if (funcMeta.supportsAnalyticalClause()) {
				if (funcMeta.supportsKeep())
					result.add(new boolean[] { false, true, true });
				result.add(new boolean[] { false, true, false });
			}
			if (!funcMeta.analyticalClauseRequired()) {
				if (funcMeta.supportsKeep())
					result.add(new boolean[] { false, false, true });
				result.add(new boolean[] { false, false, false });
			}

			return result;
		}


		@Override
		public int compareTo(FunctionSignature o) {
			// Comparison uses the rendered strings, so two signatures that print the same compare
			// as equal.
			return this.toString().compareTo(o.toString());
		}
	}
	// //
	// // End inner classes
	// /

	private FunctionMetaData funcMeta;

	private DataTypeCombinationsGenerator argsGenerator;

	/** All possible inputs for the function */
	private Set<DataType[]> allAcceptedArgs;

	private Set<FunctionSignature> allSigs;


	/**
	 * Generate all datatypes we are allowed to combine.
	 * 
	 * @return set of all combinable datatypes
	 */
	public static Set<DataType> generatePossibleDTs() {
		HashSet<DataType> result = new HashSet<DataType>();
		// Only types named exactly OTHER or ARRAY are excluded, and the match is case-sensitive.
		for (DataType dt : JdbcDataTypes.getAllPrimitiveTypes()) {
			// OTHER and ARRAY are left out of the combinations
			if (!dt.getName().equals("OTHER") && !dt.getName().equals("ARRAY"))
				result.add(dt);
		}
		return result;
	}


	public FunctionSignatureGenerator(FunctionMetaData funcMeta) {
		this.funcMeta = funcMeta;
		argsGenerator = new DataTypeCombinationsGenerator(generatePossibleDTs());
	}


	public void generateAllArgs() {
		allAcceptedArgs = new HashSet<DataType[]>();

		// A function with unbounded inputs gets an empty, non-null set, so generateSignatures
		// yields no signatures for it.
		if (funcMeta.inputsInfinite())
			return;

		// For each number of particular args, from the minimum number to the maximum number... [inclusive]
		for (int i = funcMeta.getMinInputCount(); i <= funcMeta.getMaxInputCount(); i++) {
			// Only arities from the minimum up to min(max, MAX_ARGS) are enumerated. If the
			// minimum already exceeds MAX_ARGS, the set stays empty.
			if (i > MAX_ARGS)
				continue;

			// Iterate through all DataType produced combinations
			Iterator<DataType[]> argsIterator = argsGenerator.iterator(i);
			while (argsIterator.hasNext()) {
				DataType[] possibleArgs = argsIterator.next();

				// Test to see if the particular combination works
				try {
					// A tuple whose check throws one of the three caught exceptions counts as
					// rejected; any other exception propagates to the caller.
					if (funcMeta.accepts(possibleArgs))
						allAcceptedArgs.add(possibleArgs);
				} catch (NullPointerException e) {
					continue;
				} catch (IllegalArgumentException e) {
					continue;
				} catch (IllegalStateException e) {
					continue;
				}
			}
		}
	}


	public void generateSignatures() {
		// A later call reuses the existing accepted-args set; generateAllArgs must be called
		// explicitly to rebuild it.
		if (allAcceptedArgs == null)
			this.generateAllArgs();
		// The signature set is rebuilt from scratch on every call.
		allSigs = new HashSet<FunctionSignature>();

		for (DataType[] possibleArgs : allAcceptedArgs)
			for (boolean[] boolValues : FunctionSignature.getBooleanPermuations(funcMeta))
				allSigs.add(new FunctionSignature(funcMeta, possibleArgs, boolValues[0], boolValues[1], boolValues[2]));
	}


	public Set<DataType[]> getAllAcceptedArgs() {
		return allAcceptedArgs;
	}


	public Set<FunctionSignature> getAllSigs() {
		return allSigs;
	}
}
