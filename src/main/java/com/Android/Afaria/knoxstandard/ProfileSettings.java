/*
 * Holds one settings profile as a flat set of fields, keeping the user, key and secret values
 * encrypted through the shared AES store and decrypting them only when they are compared or read.
 * The constructor assigns every field and, unless told the three values are already encrypted,
 * encrypts them first. differsFrom checks a set of plain values against the stored ones and stops
 * at the first difference. toSerializedString writes all fields as one comma-separated line in the
 * constructor's parameter order. After construction only the timestamp can change.
 */
package com.Android.Afaria.knoxstandard;

public class ProfileSettings
{
    /**
     * Written between each pair of the 29 values in toSerializedString, so one record holds 28 of
     * them.
     */
    final private String separator = ",";

    /**
     * Written first by toSerializedString but never compared in differsFrom.
     */
    private String  id = null;
    /**
     * This -1, like the other -1, null and false starting values here, is always replaced, since
     * the constructor assigns every field.
     */
    private long    timestamp = -1;
    private String  name = null;
    private String  address = null;
    private int     port = -1;
    private String  path = null;
    /**
     * Kept in encrypted form, as are key and secret; differsFrom decrypts it before comparing, and
     * no getter returns it.
     */
    private String  user = null;
    private String  label = null;
    private String  host = null;
    /**
     * Assigned from the level argument and compared in differsFrom, while getLevel returns count
     * instead of this field.
     */
    private int     level = -1;
    private String  mode = null;
    private String  type = null;
    private String  key = null;
    /**
     * The seven flags are compared one to one in differsFrom and written as true or false in their
     * numbered order.
     */
    private boolean flagOne = false;
    private boolean flagTwo = false;
    private boolean flagThree = false;
    private boolean flagFour = false;
    private boolean flagFive = false;
    private boolean flagSix = false;
    private String  tag = null;
    private boolean flagSeven = false;
    private String  owner = null;
    /**
     * Assigned from the constructor's level2 argument; differsFrom compares it with level2 and
     * getLevel returns it.
     */
    private int     count = -1;
    private String  title = null;
    private String  region = null;
    private boolean enabled = false;
    private String  account = null;
    private String  token = null;

    // encrypted on construction
    private String  secret = null;

    public
    ProfileSettings(
        String                                          id,
        long                                            timestamp,
        String                                          name,
        String                                          type,
        String                                          address,
        int                                             port,
        String                                          path,
        String                                          user,
        String                                          label,
        String                                          host,
        int                                             level,
        String                                          mode,
        String                                          key,
        boolean                                         flagOne,
        boolean                                         flagTwo,
        boolean                                         flagThree,
        boolean                                         flagFour,
        boolean                                         flagFive,
        boolean                                         flagSix,
        String                                          tag,
        boolean                                         flagSeven,
        String                                          owner,
        int                                             level2,
        String                                          title,
        String                                          region,
        boolean                                         enabled,
        String                                          account,
        String                                          token,
        String                                          secret,
        boolean                                         alreadyEncrypted)
    {
        // Plain fields are stored exactly as passed, with no null checks; a null string field
        // later makes differsFrom throw NullPointerException when its check is reached.
        this.id = id;
        this.timestamp = timestamp;
        this.name = name;
        this.type = type;
        this.address = address;
        this.port = port;
        this.path = path;
        this.label = label;
        this.host = host;
        this.level = level;
        this.mode = mode;
        this.flagOne = flagOne;
        this.flagTwo = flagTwo;
        this.flagThree = flagThree;
        this.flagFour = flagFour;
        this.flagFive = flagFive;
        this.flagSix = flagSix;
        this.tag = tag;
        this.flagSeven = flagSeven;
        this.owner = owner;
        // The level2 argument goes into count, not level, and the two are kept and compared
        // separately.
        this.count = level2;
        this.title = title;
        this.region = region;
        this.enabled = enabled;
        this.account = account;
        this.token = token;

        // With alreadyEncrypted true the three values are stored as given, so they must already be
        // ciphertext for getSecret and differsFrom to decrypt them; with false each is encrypted
        // here.
        if (alreadyEncrypted)
        {
            this.user = user;
            this.key = key;
            this.secret = secret;
            }
        else
        {
            // Each line fetches the AES store singleton again; these encrypted forms are what
            // toSerializedString writes out.
            this.user = com.Android.Afaria.security.AfariaAes.AesStore.getInstance().encryptString(user);
            this.key = com.Android.Afaria.security.AfariaAes.AesStore.getInstance().encryptString(key);
            this.secret = com.Android.Afaria.security.AfariaAes.AesStore.getInstance().encryptString(secret);
            }
        }

    public java.lang.String
    getId()
    {
        return this.id;
        }

    public void
    setTimestamp(
        long    timestamp)
    {
        // The only setter, so every other field keeps its constructed value for the life of the
        // instance.
        this.timestamp = timestamp;
        }

    /**
     * Returns true at the first field that differs and false only when all compared fields match;
     * id and timestamp are never compared. Callers pass plain values, since user, key and secret
     * are decrypted before comparison.
     */
    public boolean
    differsFrom(
        java.lang.String    name,
        java.lang.String    type,
        java.lang.String    address,
        int                 port,
        java.lang.String    path,
        java.lang.String    user,
        java.lang.String    label,
        java.lang.String    host,
        int                 level,
        java.lang.String    mode,
        java.lang.String    key,
        boolean             flagOne,
        boolean             flagTwo,
        boolean             flagThree,
        boolean             flagFour,
        boolean             flagFive,
        boolean             flagSix,
        java.lang.String    tag,
        boolean             flagSeven,
        java.lang.String    owner,
        int                 level2,
        java.lang.String    title,
        java.lang.String    region,
        boolean             enabled,
        java.lang.String    account,
        java.lang.String    token,
        int                 secret)
    {
        boolean ret = false;

        // The single-pass loop lets each failed check break straight to the return, so later
        // checks, including the decrypt calls, are skipped once a difference is found.
        do  // artificial do-while(false) loop
        {
            // equals is called on the stored value, so a null argument against a non-null field
            // counts as a difference rather than throwing.
            if (!this.name.equals(name))
            {
                ret = true;
                break;
                }

            if (!this.type.equals(type))
            {
                ret = true;
                break;
                }

            if (!this.address.equals(address))
            {
                ret = true;
                break;
                }

            if (this.port != port)
            {
                ret = true;
                break;
                }

            if (!this.path.equals(path))
            {
                ret = true;
                break;
                }

            // Decrypts the stored user and compares the plain text with the argument; key and
            // secret below follow the same rule.
            if (!com.Android.Afaria.security.AfariaAes.AesStore.getInstance().decrypt(this.user).equals(user))
            {
                ret = true;
                break;
                }

            if (!this.label.equals(label))
            {
                ret = true;
                break;
                }

            if (!this.host.equals(host))
            {
                ret = true;
                break;
                }

            // level is matched against the level field here, while level2 further down is matched
            // against count.
            if (this.level != level)
            {
                ret = true;
                break;
                }

            if (!this.mode.equals(mode))
            {
                ret = true;
                break;
                }

            if (!com.Android.Afaria.security.AfariaAes.AesStore.getInstance().decrypt(this.key).equals(key))
            {
                ret = true;
                break;
                }

            if (this.flagOne != flagOne)
            {
                ret = true;
                break;
                }

            if (this.flagTwo != flagTwo)
            {
                ret = true;
                break;
                }

            if (this.flagThree != flagThree)
            {
                ret = true;
                break;
                }

            if (this.flagFour != flagFour)
            {
                ret = true;
                break;
                }

            if (this.flagFive != flagFive)
            {
                ret = true;
                break;
                }

            if (this.flagSix != flagSix)
            {
                ret = true;
                break;
                }

            if (!this.tag.equals(tag))
            {
                ret = true;
                break;
                }

            if (this.flagSeven != flagSeven)
            {
                ret = true;
                break;
                }

            if (!this.owner.equals(owner))
            {
                ret = true;
                break;
                }

            if (this.count != level2)
            {
                ret = true;
                break;
                }

            if (!this.title.equals(title))
            {
                ret = true;
                break;
                }

            if (!this.region.equals(region))
            {
                ret = true;
                break;
                }

            if (this.enabled != enabled)
            {
                ret = true;
                break;
                }

            if (!this.account.equals(account))
            {
                ret = true;
                break;
                }

            if (!this.token.equals(token))
            {
                ret = true;
                break;
                }

            // secret arrives as an int and is compared as decimal text: an argument of 1234
            // matches only a decrypted value of exactly "1234", so a stored "01234" counts as
            // different.
            if (!com.Android.Afaria.security.AfariaAes.AesStore.getInstance().decrypt(this.secret).equals(java.lang.Integer.toString(secret)))
            {
                ret = true;
                break;
                }

            } while (false);

        // ret is still false here only if every check above passed.
        return ret;
        }

    public long
    getTimestamp()
    {
        return this.timestamp;
        }

    public java.lang.String
    getName()
    {
        return this.name;
        }

    public java.lang.String
    getType()
    {
        return this.type;
        }

    public java.lang.String
    getAddress()
    {
        return this.address;
        }

    public java.lang.String
    getPath()
    {
        return this.path;
        }

    public java.lang.String
    getTitle()
    {
        return this.title;
        }

    public java.lang.String
    getHost()
    {
        return this.host;
        }

    public java.lang.String
    getMode()
    {
        return this.mode;
        }

    public java.lang.String
    getRegion()
    {
        return this.region;
        }

    public java.lang.String
    getSecret()
    {
        // Decrypts on every call and returns plain text, leaving the stored field encrypted.
        return com.Android.Afaria.security.AfariaAes.AesStore.getInstance().decrypt(this.secret);
        }

    public java.lang.String
    getOwner()
    {
        return this.owner;
        }

    public int
    getLevel()
    {
        // Returns count, the value passed as level2, not the level field.
        return this.count;
        }

    public boolean
    isEnabled()
    {
        return this.enabled;
        }

    public java.lang.String
    getAccount()
    {
        return this.account;
        }

    public java.lang.String
    getToken()
    {
        return this.token;
        }

    public java.lang.String
    toSerializedString()
    {
        // Fields appear in the constructor's parameter order, so splitting the line on commas
        // gives its first 29 arguments. User, key and secret appear in encrypted form, so
        // rebuilding from this text needs alreadyEncrypted true to avoid encrypting them twice.
        // Null fields become the text null, booleans become true or false, and an unset port is
        // written as -1.
        return
            this.id + this.separator +
            this.timestamp + this.separator +
            this.name + this.separator +
            this.type + this.separator +
            this.address + this.separator +
            this.port + this.separator +
            this.path + this.separator +
            this.user + this.separator +
            this.label + this.separator +
            this.host + this.separator +
            this.level + this.separator +
            this.mode + this.separator +
            this.key + this.separator +
            this.flagOne + this.separator +
            this.flagTwo + this.separator +
            this.flagThree + this.separator +
            this.flagFour + this.separator +
            this.flagFive + this.separator +
            this.flagSix + this.separator +
            this.tag + this.separator +
            this.flagSeven + this.separator +
            this.owner + this.separator +
            this.count + this.separator +
            this.title + this.separator +
            this.region + this.separator +
            this.enabled + this.separator +
            this.account + this.separator +
            this.token + this.separator +
            this.secret;
        }
    }
