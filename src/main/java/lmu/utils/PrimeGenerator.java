package lmu.utils;

import java.util.HashMap;

/**
 * simple prime generator
 * 
 *
 */
public class PrimeGenerator {

	static HashMap<Integer, int[]> size2primes = new HashMap<Integer, int[]>();
	
	// generate N consecutive primes
	// above maxPrim
	public static int[] generatePrimes(int N, int maxPrim) {
		
		int[] prims = new int[N];
		// Each search starts one past the previous prime, so the N values strictly increase and
		// all exceed maxPrim.
		int prev = maxPrim;
		
		for (int a0=0; a0<N; a0++) {
			prims[a0] = generateAbove(prev + 1);
			prev = prims[a0];
		}
		 
		return prims;
	}

	// get N primes above 1000 (cached per N)
	public static int[] getPrimes(int N) {
		// The cached array itself is returned, so writes by a caller change what later calls see.
		int[] primes = size2primes.get(N);
		if (primes != null) {
			return primes;
		}
		
		size2primes.put(N, primes = generatePrimes(N, 1000));
		return primes;
	}
	
	private static boolean isPrime(int n) {
	    if (n <= 1) {
	    	return false;
	    }
	    
	    if (n == 2 || n == 3) {
	    	return true;
	    }
	    
	    // is even
	    if ((n & 1) == 0) return false;
	    if ((n % 3) == 0) return false;
	    
	    // check candidates of the form 6k-1 and 6k+1
	    for(int i=6;(i-1)*(i-1)<=n;i+=6) {
	        if(n%(i-1)==0) return false;
	        if(n%(i+1)==0) return false;
	    }
	    
	    return true;
	}
	
	// smallest prime >= minVal
	public static int generateAbove(int minVal) {
		// The search is inclusive: minVal itself is returned when it is prime.
		int cnt = minVal;
		for (;!isPrime(cnt);cnt++);
		return cnt;
	}	
}
