// Stand-in for the Instabug host SDK's penalty type: what ExceptionHandler does with an exception
// it caught.
package com.instabug.library.internal.utils.stability.handler.penalty;

public interface PenaltyHandler {
    void handle(Throwable throwable);
}
