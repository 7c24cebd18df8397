// Stand-in for the Instabug host SDK's guarded block type, run by ExceptionHandler.
package com.instabug.library.internal.utils.stability.execution;

public interface Executable {
    void execute() throws Exception;
}
