/*
 * Keeps one process-wide time budget in seconds: what remains is the stored amount minus the whole
 * seconds elapsed since markStart.
 */
package app.webrtc.net;

public class DataBudget {
    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully built instance.
     */
    private volatile static DataBudget instance;
    private float budget;
    private long startTime;

    private DataBudget() {}

    public static DataBudget getInstance() {
        if (instance == null) {
            synchronized (DataBudget.class) {
                if (instance == null) {
                    instance = new DataBudget();
                }
            }
        }
        return instance;
    }

    /**
     * Example: a budget of 10 marked 4 seconds ago gives 6; the result turns negative once elapsed
     * time passes the budget.
     */
    public float getRemaining() {
        long now = System.currentTimeMillis() / 1000;
        return budget - (now - startTime);
    }

    public void markStart() {
        startTime = System.currentTimeMillis() / 1000;
    }

    public void setBudget(float budget) {
        // The float overload clamps negative values to 0; the long overload stores its value as
        // given.
        if (budget < 0) {
            budget = 0;
        }
        this.budget = budget;
    }

    public void setBudget(long budget) {
        this.budget = budget;
    }

    public void addBudget(float secs) {
        this.budget += secs;
    }
}
