package com.sytanor.android.data.db.cache;

import com.sytanor.android.api.methods.CacheHintedApiMethodCall;
import com.sytanor.android.data.db.HasId;
import com.sytanor.android.data.flat.UserSession;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

/**
 * Base of every cache hint row. It tracks expiry, version and owning session, and subclasses
 * supply the id.
 */
public abstract class CacheHint<T> implements HasId<T> {

  public static final String EXPIRES = "expires";

  public static final String VERSION = "version";

  public static final long VERSION_UNAVAILABLE = -1;

  public static final String SESSION = "session";

  public static final String CACHE_ID = "cacheId";

  /**
   * 12 h × 60 × 60 × 1000 = 43,200,000 ms.
   */
  private static final long NON_LOGGED_USER_SESSION_LENGTH = 12 * 60 * 60 * 1000;

  @DatabaseField(canBeNull = false, columnName = VERSION, defaultValue = "" + VERSION_UNAVAILABLE)
  public long version = VERSION_UNAVAILABLE;

  @DatabaseField(columnName = EXPIRES)
  public Long expires;

  @DatabaseField(columnName = SESSION)
  public String session;

  /**
   * @return <code>true</code> if no expiry time is set or the expiry time has already passed
   */
  public boolean isExpired() {
    return expires == null || expires < new Date().getTime();
  }

  /**
   * A null session is never valid. Otherwise it must equal the current global session.
   */
  public boolean isSessionValid() {
    return session != null && session.equals(UserSession.getInstance().getSession());
  }

  /**
   * @return <code>true</code> if this cached value is not valid any more and should be updated;
   *         <code>false</code> if the value can be used
   */
  public boolean needsUpdate() {
    // && binds before ||, so this means expired, or tied to a session that is no longer current.
    // Hints without a session depend only on expiry.
    return isExpired() || session != null && !isSessionValid();
  }

  public static boolean shouldBeCached(final int cacheMaxAge, final int cacheFlag) {
    // Flags 1 and 2 are always cached. Any other flag needs a positive max age.
    return cacheFlag == CacheHintedApiMethodCall.CACHE_FLAG_FOREVER || cacheFlag == CacheHintedApiMethodCall.CACHE_FLAG_SESSION || cacheMaxAge > 0;
  }

  /**
   * @param cacheMaxAge
   *          maximum time in seconds to cache the returned data
   * @param cacheFlag
   *          <ul>
   *          <li><code>0</code> which means no restriction, values are taken from
   *          <code>cacheMaxAge</code> parameter</li>
   *          <li><code>1</code> which means that the data are bound to the current user session and
   *          expire after 15 minutes for a logged-in user or after
   *          <code>NON_LOGGED_USER_SESSION_LENGTH</code> milliseconds otherwise</li>
   *          <li><code>2</code> which means that the data never expire</li>
   *          </ul>
   */
  public void setFlags(final int cacheMaxAge, final int cacheFlag) {
    if (cacheFlag == CacheHintedApiMethodCall.CACHE_FLAG_FOREVER) {
      // Long.MAX_VALUE is never below the current time, so isExpired stays false.
      expires = Long.MAX_VALUE;
    } else if (cacheMaxAge > 0) {
      // For example, cacheMaxAge 600 expires 600,000 ms from now. The 1000L keeps the product in
      // long for large ages.
      expires = new Date().getTime() + cacheMaxAge * 1000L;
    } else {
      // A null expiry makes isExpired true at once.
      expires = null;
    }
    // Runs after the branch above and replaces its expiry. 900000 ms is the 15 minutes used for a
    // logged-in user.
    if (cacheFlag == CacheHintedApiMethodCall.CACHE_FLAG_SESSION) {
      session = UserSession.getInstance().getSession();
      final long time = new Date().getTime();
      expires = time + (session != null ? 900000L : NON_LOGGED_USER_SESSION_LENGTH);
    }
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof HasId<?>)) {
      return false;
    }
    @SuppressWarnings("unchecked")
    final HasId<T> entity = (HasId<T>) o;
    if (!entity.getClass().equals(this.getClass())) {
      return false;
    }
    // Two id-less entities of the same class compare by toString.
    if (this.getId() == null && entity.getId() == null) {
      final String s1 = this.toString();
      final String s2 = o.toString();
      return s1 != null ? s1.equals(s2) : s2 == null;
    }
    return this.getId() != null ? this.getId().equals(entity.getId()) : entity.getId() == null;
  }

  @Override
  public int hashCode() {
    // Falls back to the identity hash when there is no id.
    return this.getId() != null ? this.getId().hashCode() : super.hashCode();
  }
}
