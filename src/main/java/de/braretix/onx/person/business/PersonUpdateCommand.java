package de.braretix.onx.person.business;

import de.braretix.onx.person.model.DBPerson;

/**
 * Changes a loaded person before PersonService stores it, and returns the person to store.
 */
public interface PersonUpdateCommand
{
  DBPerson execute(DBPerson existing);
}
