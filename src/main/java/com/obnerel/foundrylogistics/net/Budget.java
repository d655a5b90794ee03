package com.obnerel.foundrylogistics.net;

/** Per-tick work budget shared by everything acting on one network. */
public final class Budget {
    private int perTick;
    private int remaining;
    private int used;
    private Power power = Power.FREE;

    /**
     * Asked once per {@link #take} after the budget itself has room.
     *
     * <p>Return false to refuse the work. The default lets everything run
     * for free.</p>
     */
    @FunctionalInterface
    public interface Power {
        Power FREE = operations -> true;

        boolean draw(int operations);
    }

    public void reset(int operationsPerTick, Power power) {
        // A negative rate clamps to zero, so every positive take then fails.
        this.perTick = Math.max(0, operationsPerTick);
        this.remaining = perTick;
        this.used = 0;
        this.power = power;
    }

    public void clear() {
        perTick = 0;
        remaining = 0;
        used = 0;
        power = Power.FREE;
    }

    /** Spends budget when enough is left and the power hook agrees. */
    public boolean take(int operations) {
        // Zero or negative requests always succeed without touching the budget or asking the power
        // hook.
        if (operations <= 0) {
            return true;
        }
        // The budget is checked before the hook, so the hook is asked only for work the budget
        // could cover. A refusal leaves remaining and used unchanged.
        if (remaining >= operations && power.draw(operations)) {
            remaining -= operations;
            used += operations;
            return true;
        }
        return false;
    }

    public int remaining() {
        return remaining;
    }

    public int perTick() {
        return perTick;
    }

    public int used() {
        return used;
    }
}
