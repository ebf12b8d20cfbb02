/*
 * Stand-in for the host IDE (see README): a run configuration of an OPL project.
 */
package ilog.odms.ide.core;

public interface IloRunConfig extends IloProjectElement {
}
