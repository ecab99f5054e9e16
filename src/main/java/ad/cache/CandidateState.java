/*
 * Grades cache readiness, with rank rising from NEVER at 1 to COMPLETE at 4.
 */
package ad.cache;

public enum CandidateState {
    NEVER(1), INSUFFICIENT(2), ENOUGH(3), COMPLETE(4);

    public final int rank;

    CandidateState(int i) {
        this.rank = i;
    }
}
