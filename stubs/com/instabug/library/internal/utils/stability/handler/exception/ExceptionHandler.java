// Stand-in for the Instabug host SDK's exception handler: runs a block at once and hands an
// exception it throws to the penalty instead of passing it on.
package com.instabug.library.internal.utils.stability.handler.exception;

import androidx.annotation.Nullable;

import com.instabug.library.internal.utils.stability.execution.Executable;
import com.instabug.library.internal.utils.stability.handler.penalty.PenaltyHandler;

public final class ExceptionHandler {

    @Nullable
    private PenaltyHandler penalty;

    public ExceptionHandler withPenalty(PenaltyHandler penalty) {
        this.penalty = penalty;
        return this;
    }

    public void execute(Executable executable) {
        try {
            executable.execute();
        } catch (Exception e) {
            if (penalty != null) penalty.handle(e);
        }
    }
}
