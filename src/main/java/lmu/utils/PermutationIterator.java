/*
 * Turns each count vector from an IncrementableVector into a selection of distinct indexes picked
 * from a shrinking list, and holds experiments on card sets. cards1() writes every sorted 4-of-52
 * set to cards.txt. cards(), which main runs, reads that file back, groups the sets by their
 * smallest cyclic gap and maps them onto ordered 3-tuples obtained by dropping one card.
 * generate_p() prints wrapped row layouts for row sizes given on the command line through main2().
 */
package lmu.utils;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

// enumerates ordered selections of N distinct elements out of M (0..M-1)
public class PermutationIterator implements Iterator<Vector<Integer>> {

	int N;
	int M;
	
	IncrementableVector iv;
	
	/**
	 * One vector reused for every result: next() overwrites all N positions in place, so a caller
	 * must copy it to keep it past the following call; sorting it, as cards1 does, does not
	 * disturb the next result.
	 */
	Vector<Integer> rv;
	
	public PermutationIterator(int N) {
		this(N, N);
	}
	
	public PermutationIterator(int N, int M) {
		this.N = N;
		this.M = M;
		
		rv = new Vector<Integer>();
		
		Vector<Integer> incs = new Vector<Integer>(); 
		// Position i may pick among the M-i indexes still free, so the limits fall from M; for N=3
		// and M=5 they are 5, 4, 3.
		for (int i=0, v=M; i<N; i++, v--) {
			incs.add(v);
			rv.add(0);
		}
		
		iv = new IncrementableVector(incs);
	}
	
	@Override
	public boolean hasNext() {
		return iv.hasNext();
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Vector<Integer> next() {
		// A null count vector is passed straight through as the result.
		Vector<Integer> cnts = iv.next();
		if (cnts == null)  {
			return cnts;
		}
		
		// Rebuilt on each call because every pick removes its index, so entry i of the counts
		// indexes a list of M-i free values. Example with M=4 and counts [2,1]: pick 2 from
		// [0,1,2,3], leaving [0,1,3], then pick 1, giving [2,1].
		Vector<Integer> ids = new Vector<Integer>();
		for (int i=0; i<M; i++) {
			ids.add(i);
		}
		
		for (int i=0; i<N; i++) {
			int num = cnts.get(i);
			rv.set(i, ids.get(num));
			ids.removeElementAt(num);
		}
		
		return rv;
	}
	
	// n!
	static long fact(int n) {
		// Starts at 1, so 0! and 1! are 1; results above 20! overflow long.
		long res = 1;
		for (int i=2; i<=n; i++) {
			res *= i;
		}
		return res;
	}
	
	// product of the integers from n-r to n
	static long under(int r, int n) {
		long n1 =1;
		// Multiplies r+1 factors: under(2,5) is 3*4*5 = 60, and a range that reaches 0 gives 0.
		for (int i=n-r; i<=n; i++) {
			n1 *= i;
		}
		return n1;
	}
	
	public static void generate_p(Vector<Integer> layout) {
		int longest  = 0;
		// Finds the index of the smallest layout size, keeping the first on ties; for layout [3,2]
		// it picks index 1.
		for (int i=1; i<layout.size(); i++) {
			if (layout.get(i) < layout.get(longest)) {
				longest = i;
			}
		}
		
		Vector<Integer> incs = new Vector<Integer>();
		Vector<Vector<Integer>> rm = new Vector<Vector<Integer>>();
		Vector<Vector<Integer>> cm = new Vector<Vector<Integer>>();
		
		for (int i=0; i<layout.size(); i++) {
			rm.add(new Vector<Integer>());
			Vector<Integer> v = new Vector<Integer>();
			for (int j=0; j<layout.get(i); j++) {
				v.add(j);
			}
			cm.add(v);
			// That row gets limit 1 and every other row its own size, so layout [3,2] gives limits
			// [3,1].
			incs.add(longest == i ? 1 : layout.get(i));
		}

		// Every row is cut to the smallest size, so all printed rows have the same length.
		int runs = layout.get(longest);
		IncrementableVector inc_iter = new IncrementableVector(incs);
		while (inc_iter.hasNext()) {
			Vector<Integer> cols = inc_iter.next(); 
			
			for (int r=0; r<cols.size(); r++) {
				Vector<Integer> row = rm.get(r);
				row.clear();
				int c = cols.get(r);
				Vector<Integer> col = cm.get(r);
				// Copies runs entries of 0..size-1, starting at the offset taken from cols and
				// wrapping to 0 at the end. With layout [3,2] and cols [2,0], row 0 is [2,0] and
				// row 1 is [0,1].
				while (row.size() < runs) {
					if (c == col.size()) {
						c = 0;
					}
					row.add(col.get(c));
					c++;
				}
			}
			
			System.out.println(rm);
		}
	}
	
	public static void main2(String[] args) {
		
		Vector<Integer> layout = new Vector<Integer>();
		for (int i=0; i<args.length; i++) {
			// Each argument is one row size; an argument that is not a number throws
			// NumberFormatException.
			layout.add(Integer.parseInt(args[i]));
		}
		
		generate_p(layout);
	}

	static void cards1() {
		PermutationIterator it = new PermutationIterator(4, 52);
		HashSet<Tuple<Integer>> all = new HashSet<Tuple<Integer>>();
		for (int cnt=0; it.hasNext();cnt++) {
			Vector<Integer> cls = it.next();
			// Sorts the shared result vector so every ordering of the same four cards yields the
			// same ascending Tuple.
			Collections.sort(cls);
			Tuple<Integer> cards = new Tuple<Integer>(4);
			for (int i=0; i<4; i++) {
				cards.set(i, cls.get(i));
			}
			all.add(cards);
		}
		
		System.out.printf("got %d comb\n", all.size());
		
		// Writes one tab-separated line per set; cards() reads this file.
		PrintWriter pw = FileUtils.getWriter("cards.txt");
		for (Tuple<Integer> cls: all) {
			for (int i=0; i<4; i++) {
				if (i>0) {
					pw.printf("\t");
				}
				pw.printf("%d", cls.get(i));
			}
			pw.println();
		}
		pw.close();
	}
	
	static class Layout {
		Tuple<Integer> selection;
		Integer target;
		
		public Layout(Tuple<Integer> cards13, int target) {
			this.selection = cards13;
			for (int i=0; i<4; i++) {
				if (target <= 4) {
					
				}
			}
		}
	}
	
	static void cards() {
		// Each line of cards.txt is split on tabs and converted to ints; only the first four
		// values are used.
		Vector<int[]> data = ObjectGetter.map(FileUtils.getFieldSetIterator(new File("cards.txt"), "\t"), (v) ->
		{
			return StringUtils.convert_int(v);
		});
		
		HashSet<Tuple<Integer>> all = new HashSet<>();
		for (int[] cls: data) {
			Tuple<Integer> cards = new Tuple<Integer>(4);
			for (int i=0; i<4; i++) {
				cards.set(i, cls[i]);
			}
			all.add(cards);
		}
		
		System.out.printf("got %d comb\n", all.size());
		
		HashMap<Integer, HashSet<Tuple<Integer>>> roundToNode = new HashMap<>();
		for (Tuple<Integer> cls: all) {
			// Smallest gap between neighbouring sorted cards, counting the wrap from the last card
			// round to the first as 52+first-last. For [3,10,20,50] the wrap gap is 5 and the
			// others are 7, 10 and 30, so the set goes under key 5.
			int roundsToZero = 52+cls.get(0) - cls.get(3);
			for (int i=1; i<4; i++) {
				roundsToZero= Math.min(roundsToZero, cls.get(i) - cls.get(i-1)); 
			}
			
			HashSet<Tuple<Integer>> nodes = roundToNode.get(roundsToZero);
			if (nodes == null) {
				roundToNode.put(roundsToZero, nodes = new HashSet<Tuple<Integer>>());
			}
			nodes.add(cls);
		}
		
		Set<Tuple<Integer>> left = new HashSet<Tuple<Integer>>();
		left.addAll(all);
		
		for (int i=1; i<4; i++) {
			HashSet<Tuple<Integer>> nodes = roundToNode.get(i);
			int cnt=i;
			for (Tuple<Integer> ctls: nodes) {
			}
		}
		System.out.printf("after one card: %d\n", left.size());
		
		int dist = 1;
		// For gaps 1 to 6 in turn, removes the sets whose gap between positions 0 and 1, or 1 and
		// 2, equals the current value; the gap between positions 2 and 3 is not tested.
		for (int cnt=0; cnt<6; cnt++, dist++) {
			final int dist2 = dist;
			HashSet<Tuple<Integer>> rems =  ObjectGetter.toSet(ObjectGetter.filter(left, (tp)-> {
				int diff1 = tp.get(1) - tp.get(0);
				int diff2 = tp.get(2) - tp.get(1);
				return diff1==dist2 || diff2==dist2;
			}));
			
			left = SetInfo.minus(left, rems);
			System.out.printf("dist %d: %d todo left: %d\n", dist, rems.size(), left.size());
		}
				
		HashSet<Tuple<Integer>> emptyRecs = new HashSet<Tuple<Integer>>();
		emptyRecs.addAll(left);
		
		HashMap<Tuple<Integer>, Integer> encodings = new HashMap<>();
		
		// All six orderings of three positions.
		int[][] perms = { { 0, 1, 2 },
				{0, 2, 1}, {1, 0, 2}, {1, 2, 0}, {2, 0, 1}, {2, 1, 0}};
		
		
		Vector<Tuple<Integer>> asVec = ObjectGetter.toVector(left);
		Vector<Vector<Integer>> tree2four = new Vector<>();
		HashMap<Tuple<Integer>, HashSet<Tuple<Integer>>> tree2four_inverse = new HashMap<>();
		// Each 4-set yields 4 dropped positions times 6 orderings, 24 ordered 3-tuples in all;
		// [1,4,9,20] with position 0 dropped and ordering {2,0,1} gives [20,4,9].
		for (int i=0; i<asVec.size(); i++) {
			Tuple<Integer> input = asVec.get(i);
			Vector<Integer> encRow = new Vector<>();
			
			// input -> droppedInput -> p
			for (int dropped=0; dropped<4; dropped++) {
				Tuple<Integer> droppedInput = new Tuple<>(3);
				int ptr=0;
				for (int j=0; j<4; j++) {
					if (j != dropped) {
						droppedInput.set(ptr++, input.get(j));
					}
				}
				
				for (int[] p : perms) {
					Tuple<Integer> pinput = new Tuple<>(3);
					for (int j=0; j<3; j++) {
						pinput.set(j, droppedInput.get(p[j]));
					}
					
					Integer id = encodings.get(pinput);
					if (id == null) {
						// New 3-tuples get consecutive ids from 0 in order of first appearance.
						id = encodings.size();
						encodings.put(pinput, id);
					}
					encRow.add(id);
					
					// add to revers mapping
					HashSet<Tuple<Integer>> rev = tree2four_inverse.get(pinput);
					if (rev == null) {
						tree2four_inverse.put(pinput, rev = new HashSet<>());
					}
					rev.add(input);
					
				}
			}
			
			tree2four.add(encRow);
		}
		// encodings and tree2four_inverse have the same keys, so the two counts match; every
		// encRow holds 24 entries, so the 4->3 min and max are both 24.
		System.out.printf("got %d 3-tuple combs (check: %d) 4->3 min: %d max: %d 3->4 min: %d max: %d\n", encodings.size(),  tree2four_inverse.size(),
				NumUtils.min(tree2four, (v)->v.size()),
				NumUtils.max(tree2four, (v)->v.size()),
						NumUtils.min(tree2four_inverse.values(), (v)->v.size()),
						NumUtils.max(tree2four_inverse.values(), (v)->v.size()));

		
		
		{
			Vector<Map.Entry<Tuple<Integer>, HashSet<Tuple<Integer>>>> eleasy = ObjectGetter.toVector(tree2four_inverse.entrySet());
			NumUtils.sort(eleasy, (v)->v.getValue().size());
			
			System.out.printf("tree2four sorted: %d\n", eleasy.size());
			
			HashMap<Tuple<Integer>, Tuple<Integer>> asor = new HashMap<>();
			HashMap<Tuple<Integer>, Tuple<Integer>> asor1 = new HashMap<>();
			int doc = 0;
			for (Map.Entry<Tuple<Integer>, HashSet<Tuple<Integer>>> curr: eleasy) {
				
				// Greedy one-to-one pairing: in the order set by the sort on how many 4-sets share
				// each 3-tuple, each 3-tuple takes the first of its 4-sets that no earlier 3-tuple
				// claimed. asor1 records the claimed 4-sets, and a 3-tuple with none left stays
				// unpaired.
				Vector<Tuple<Integer>> cands = ObjectGetter.filter(curr.getValue(), (v)-> asor1.get(v)==null);

				if ((++doc%1000)==0) {
				}
				
				if (cands.size() == 0) {
					continue;
				}
				
				asor.put(curr.getKey(), cands.get(0));
				asor1.put(cands.get(0), curr.getKey());
			}
			System.out.printf("brute force: %d backmap: %d\n", asor.size(), asor1.size());
		}
		
		
		double score = 0;
		System.out.printf("score: %2.2f\n", score);
		int cur2Rec = 0;
		// For each gap key from 1 to 14, cur2Rec keeps a running count of the sets seen; a missing
		// key adds nothing.
		for (int i=1; i<15; i++) {
			
			HashSet<Tuple<Integer>> havingK = roundToNode.get(i);
			if (havingK == null) {
				System.out.printf("%d: %d total: %d\n", i, 0, cur2Rec);
				continue;
			}
			
			cur2Rec += havingK.size();
			System.out.printf("%d: %d total: %d\n", i, havingK.size(), cur2Rec);
			
			HashMap<Tuple<Integer>, HashSet<Tuple<Integer>>> rev = new HashMap<>();
			for (Tuple<Integer> vec: havingK) {
				{
					Tuple<Integer> pinput = null;
					int minCnt = Integer.MAX_VALUE;
					// Uses the first dropped 3-tuple, in drop order and unpermuted, that is not
					// yet a key in rev; if all four are taken, it uses the one with the smallest
					// bucket, earlier drops winning ties. rev starts empty for each gap key.
					for (int dropped=0; dropped<4; dropped++) {
						Tuple<Integer> droppedInput = new Tuple<Integer>(3);
						int ptr=0;
						for (int j=0; j<4; j++) {
							if (j != dropped) {
								droppedInput.set(ptr++, vec.get(j));
							}
						}
						
						HashSet<Tuple<Integer>> enc = rev.get(droppedInput);
						if (enc == null) {
							pinput = droppedInput;
							break;
						}
						
						if (pinput == null || minCnt > enc.size()) {
							pinput = droppedInput;
							minCnt = enc.size();
						}
					}
					
					HashSet<Tuple<Integer>> it = rev.get(pinput);
					if (it == null) {
						rev.put(pinput, it = new HashSet<>());
					}
					it.add(vec);
				}
			}
			
			// Prints how many distinct 3-tuples were used and the largest number of 4-sets sharing
			// one.
			System.out.printf("encodings: %d max: %d\n", rev.size(), NumUtils.max(rev.values(), (v)->v.size()));
		}
		
	}
	
	public static void main(String[] args) {
		// cards() needs cards.txt, which cards1() writes.
		cards();
	}
}
