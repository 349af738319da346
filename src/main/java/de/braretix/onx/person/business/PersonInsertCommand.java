package de.braretix.onx.person.business;

/**
 * Builds the person that PersonService inserts. It is handed a new, empty person.
 */
public interface PersonInsertCommand extends PersonUpdateCommand
{}
