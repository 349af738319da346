/*
 * Mutable holder for one row of the person table. PersonService.toPerson fills it, and commands
 * change it before it is saved. A new instance has every reference field null and every flag
 * false, which is the empty person an insert command starts from. The getters of id, uid, tenant
 * and the names carry no @Nullable even though those fields start null.
 */
package de.braretix.onx.person.model;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.container.shared.model.TenantId;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * A row of the person table.
 */
public class DBPerson
{
  /**
   * Stays null on a new person. savePerson does not set it after an insert; it only returns the
   * new id.
   */
  private @Nullable PersonId _id;

  private @Nullable UUID _uid;

  private @Nullable TenantId _tenantId;

  private @Nullable String _firstName;

  private @Nullable String _lastName;

  private @Nullable String _title;

  private @Nullable String _additionalTitle;

  private @Nullable String _email;

  /**
   * Mapped to the active column. A new person starts inactive unless the command sets it.
   */
  private boolean _active;

  /**
   * Read from the row but left out of savePerson's columns, so a change made here is not stored.
   */
  private boolean _blocked;

  private boolean _deleted;

  private @Nullable String _image;

  /**
   * Holds the stored hash, never the plain password. The test checks it with
   * PasswordEncoder.matches.
   */
  private @Nullable String _passwordHash;

  public PersonId getId()
  {
    return _id;
  }

  public void setId(final PersonId id)
  {
    _id = id;
  }

  public UUID getUid()
  {
    return _uid;
  }

  public void setUid(final UUID uid)
  {
    _uid = uid;
  }

  public TenantId getTenantId()
  {
    return _tenantId;
  }

  public void setTenantId(final TenantId tenantId)
  {
    _tenantId = tenantId;
  }

  public String getFirstName()
  {
    return _firstName;
  }

  public void setFirstName(final String firstName)
  {
    _firstName = firstName;
  }

  public String getLastName()
  {
    return _lastName;
  }

  public void setLastName(final String lastName)
  {
    _lastName = lastName;
  }

  /**
   * Joins the two names with one space, for example "Ada" and "Lovelace" give "Ada Lovelace", as
   * the test's fullName expects.
   */
  public String getFullName()
  {
    return _firstName + " " + _lastName;
  }

  public @Nullable String getTitle()
  {
    return _title;
  }

  public void setTitle(final @Nullable String title)
  {
    _title = title;
  }

  public @Nullable String getAdditionalTitle()
  {
    return _additionalTitle;
  }

  public void setAdditionalTitle(final @Nullable String additionalTitle)
  {
    _additionalTitle = additionalTitle;
  }

  public @Nullable String getEmail()
  {
    return _email;
  }

  public void setEmail(final @Nullable String email)
  {
    _email = email;
  }

  public boolean isActive()
  {
    return _active;
  }

  public void setActive(final boolean active)
  {
    _active = active;
  }

  public boolean isBlocked()
  {
    return _blocked;
  }

  public void setBlocked(final boolean blocked)
  {
    _blocked = blocked;
  }

  public boolean isDeleted()
  {
    return _deleted;
  }

  public void setDeleted(final boolean deleted)
  {
    _deleted = deleted;
  }

  public @Nullable String getImage()
  {
    return _image;
  }

  public void setImage(final @Nullable String image)
  {
    _image = image;
  }

  public @Nullable String getPasswordHash()
  {
    return _passwordHash;
  }

  public void setPasswordHash(final @Nullable String passwordHash)
  {
    _passwordHash = passwordHash;
  }
}
