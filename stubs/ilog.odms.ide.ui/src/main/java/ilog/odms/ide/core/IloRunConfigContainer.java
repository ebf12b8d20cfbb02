/*
 * Stand-in for the host IDE (see README): what holds the run configurations of an OPL project.
 */
package ilog.odms.ide.core;

public interface IloRunConfigContainer {

	IloRunConfig[] getRunConfigs() throws IloProjectModelException;

	/**
	 * @return the run configuration with that name, or null
	 */
	IloRunConfig getRunConfig(String name) throws IloProjectModelException;

	/**
	 * @return the run configuration marked as the default one, or null
	 */
	IloRunConfig getDefaultRunConfig() throws IloProjectModelException;
}
