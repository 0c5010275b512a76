// Stand-in for the maker's common library: its SwingWorker base for background tasks.
package com.zenrano.xcommon.thread;

import javax.swing.SwingWorker;

public abstract class CSwingWorker<T, V> extends SwingWorker<T, V> {
}
