/*
 * Holds one ammunition entry as a mutable bean: each field has a getter and setter, except
 * createdAt and updatedAt, which no method here writes. The no-argument constructor gives every
 * new entry a random UUID. equals and hashCode cover every field, id included, so two entries with
 * identical details but different ids are never equal.
 */
package unnamed;

import java.util.UUID;

public class Ammo {
    private String id; // Unique identifier for the ammo entry

    private String caliber;
    private String manufacturer;
    private String bulletType;
    private String model;
    /**
     * Stored as plain ints; the setters accept any value, including negatives.
     */
    private int quantity;
    private int grainWeight;
    private int roundsPerBox;

    private String casing;
    private String bulletMaterial;
    private String powder;
    private String primer;
    private String lotNumber;
    private String packaging;

    private String description;
    private String sku;
    private String condition;
    private String notes;

    /**
     * equals compares this with Float.compare, so NaN matches NaN while 0.0 and -0.0 are told
     * apart.
     */
    private float muzzleVelocity;

    private float costPerRound;
    private String upc;
    private String powderMfg;
    private String primerMfg;
    /**
     * Kept as free text rather than numbers, so each value keeps whatever format it was entered
     * in.
     */
    private String bulletDia;
    private String coLength;
    private String chgWgt;
    private String trimLength;
    /**
     * No accessor in this class touches these, so they stay 0 unless set elsewhere in this class,
     * yet both still take part in equals and hashCode.
     */
    private long createdAt;
    private long updatedAt;

    // Default constructor
    public Ammo() {
        this.id = UUID.randomUUID().toString(); // Generate unique ID
    }

    public String getId() {
        return id;
    }

    /**
     * No check for null or format; equals and hashCode both handle a null id.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getCaliber() {
        return caliber;
    }

    public void setCaliber(String caliber) {
        this.caliber = caliber;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getBulletType() {
        return bulletType;
    }

    public void setBulletType(String bulletType) {
        this.bulletType = bulletType;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getGrainWeight() {
        return grainWeight;
    }

    public void setGrainWeight(int grainWeight) {
        this.grainWeight = grainWeight;
    }

    public int getRoundsPerBox() {
        return roundsPerBox;
    }

    public void setRoundsPerBox(int roundsPerBox) {
        this.roundsPerBox = roundsPerBox;
    }

    public String getCasing() {
        return casing;
    }

    public void setCasing(String casing) {
        this.casing = casing;
    }

    public String getBulletMaterial() {
        return bulletMaterial;
    }

    public void setBulletMaterial(String bulletMaterial) {
        this.bulletMaterial = bulletMaterial;
    }

    public String getPowder() {
        return powder;
    }

    public void setPowder(String powder) {
        this.powder = powder;
    }

    public String getPrimer() {
        return primer;
    }

    public void setPrimer(String primer) {
        this.primer = primer;
    }

    public String getLotNumber() {
        return lotNumber;
    }

    public void setLotNumber(String lotNumber) {
        this.lotNumber = lotNumber;
    }

    public String getPackaging() {
        return packaging;
    }

    public void setPackaging(String packaging) {
        this.packaging = packaging;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public float getMuzzleVelocity() {
        return muzzleVelocity;
    }

    public void setMuzzleVelocity(float muzzleVelocity) {
        this.muzzleVelocity = muzzleVelocity;
    }

    public float getCostPerRound() {
        return costPerRound;
    }

    public void setCostPerRound(float costPerRound) {
        this.costPerRound = costPerRound;
    }

    public String getUpc() {
        return upc;
    }

    public void setUpc(String upc) {
        this.upc = upc;
    }

    public String getPowderMfg() {
        return powderMfg;
    }

    public void setPowderMfg(String powderMfg) {
        this.powderMfg = powderMfg;
    }

    public String getPrimerMfg() {
        return primerMfg;
    }

    public void setPrimerMfg(String primerMfg) {
        this.primerMfg = primerMfg;
    }

    public String getBulletDia() {
        return bulletDia;
    }

    public void setBulletDia(String bulletDia) {
        this.bulletDia = bulletDia;
    }

    public String getCoLength() {
        return coLength;
    }

    public void setCoLength(String coLength) {
        this.coLength = coLength;
    }

    public String getChgWgt() {
        return chgWgt;
    }

    public void setChgWgt(String chgWgt) {
        this.chgWgt = chgWgt;
    }

    public String getTrimLength() {
        return trimLength;
    }

    public void setTrimLength(String trimLength) {
        this.trimLength = trimLength;
    }

    /**
     * Requires the exact same runtime class, so a subclass instance never equals an Ammo.
     * Primitive fields are compared first as a cheap early exit, then each String with a null-safe
     * test in which two nulls match. Every field checked here also feeds hashCode, which keeps the
     * two methods consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Ammo ammo = (Ammo) o;

        if (quantity != ammo.quantity) return false;
        if (grainWeight != ammo.grainWeight) return false;
        if (roundsPerBox != ammo.roundsPerBox) return false;
        // Float.compare is used instead of == so that a NaN velocity still equals itself, keeping
        // equals reflexive.
        if (Float.compare(ammo.muzzleVelocity, muzzleVelocity) != 0) return false;
        if (createdAt != ammo.createdAt) return false;
        if (updatedAt != ammo.updatedAt) return false;
        if (id != null ? !id.equals(ammo.id) : ammo.id != null) return false;
        if (caliber != null ? !caliber.equals(ammo.caliber) : ammo.caliber != null) return false;
        if (manufacturer != null ? !manufacturer.equals(ammo.manufacturer) : ammo.manufacturer != null)
            return false;
        if (bulletType != null ? !bulletType.equals(ammo.bulletType) : ammo.bulletType != null)
            return false;
        if (model != null ? !model.equals(ammo.model) : ammo.model != null) return false;
        if (casing != null ? !casing.equals(ammo.casing) : ammo.casing != null) return false;
        if (bulletMaterial != null ? !bulletMaterial.equals(ammo.bulletMaterial) : ammo.bulletMaterial != null)
            return false;
        if (powder != null ? !powder.equals(ammo.powder) : ammo.powder != null) return false;
        if (primer != null ? !primer.equals(ammo.primer) : ammo.primer != null) return false;
        if (lotNumber != null ? !lotNumber.equals(ammo.lotNumber) : ammo.lotNumber != null)
            return false;
        if (packaging != null ? !packaging.equals(ammo.packaging) : ammo.packaging != null)
            return false;
        if (description != null ? !description.equals(ammo.description) : ammo.description != null)
            return false;
        if (sku != null ? !sku.equals(ammo.sku) : ammo.sku != null) return false;
        if (condition != null ? !condition.equals(ammo.condition) : ammo.condition != null)
            return false;
        if (Float.compare(ammo.costPerRound, costPerRound) != 0) return false;
        if (upc != null ? !upc.equals(ammo.upc) : ammo.upc != null) return false;
        if (powderMfg != null ? !powderMfg.equals(ammo.powderMfg) : ammo.powderMfg != null) return false;
        if (primerMfg != null ? !primerMfg.equals(ammo.primerMfg) : ammo.primerMfg != null) return false;
        if (bulletDia != null ? !bulletDia.equals(ammo.bulletDia) : ammo.bulletDia != null) return false;
        if (coLength != null ? !coLength.equals(ammo.coLength) : ammo.coLength != null) return false;
        if (chgWgt != null ? !chgWgt.equals(ammo.chgWgt) : ammo.chgWgt != null) return false;
        if (trimLength != null ? !trimLength.equals(ammo.trimLength) : ammo.trimLength != null) return false;
        return notes != null ? notes.equals(ammo.notes) : ammo.notes == null;
    }

    /**
     * Uses the usual multiply-by-31 fold over the same fields that equals checks, starting from
     * the id hash, with null strings adding 0. Example: if only id is set, with hash h, each of
     * the 28 later steps multiplies by 31 and adds 0. The result is h times 31 to the 28th power,
     * wrapped to int.
     */
    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (caliber != null ? caliber.hashCode() : 0);
        result = 31 * result + (manufacturer != null ? manufacturer.hashCode() : 0);
        result = 31 * result + (bulletType != null ? bulletType.hashCode() : 0);
        result = 31 * result + (model != null ? model.hashCode() : 0);
        result = 31 * result + quantity;
        result = 31 * result + grainWeight;
        result = 31 * result + roundsPerBox;
        result = 31 * result + (casing != null ? casing.hashCode() : 0);
        result = 31 * result + (bulletMaterial != null ? bulletMaterial.hashCode() : 0);
        result = 31 * result + (powder != null ? powder.hashCode() : 0);
        result = 31 * result + (primer != null ? primer.hashCode() : 0);
        result = 31 * result + (lotNumber != null ? lotNumber.hashCode() : 0);
        result = 31 * result + (packaging != null ? packaging.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (sku != null ? sku.hashCode() : 0);
        result = 31 * result + (condition != null ? condition.hashCode() : 0);
        result = 31 * result + (notes != null ? notes.hashCode() : 0);
        // -0.0f compares == to +0.0f, so both hash to 0. equals still separates them, which only
        // means the two share a hash.
        result = 31 * result + (muzzleVelocity != +0.0f ? Float.floatToIntBits(muzzleVelocity) : 0);
        // Folds the high 32 bits into the low 32: 0x100000001 gives 1 XOR 1 = 0, and a value below
        // 2^32 hashes to its low 32 bits.
        result = 31 * result + (int) (createdAt ^ (createdAt >>> 32));
        result = 31 * result + (int) (updatedAt ^ (updatedAt >>> 32));
        result = 31 * result + (costPerRound != +0.0f ? Float.floatToIntBits(costPerRound) : 0);
        result = 31 * result + (upc != null ? upc.hashCode() : 0);
        result = 31 * result + (powderMfg != null ? powderMfg.hashCode() : 0);
        result = 31 * result + (primerMfg != null ? primerMfg.hashCode() : 0);
        result = 31 * result + (bulletDia != null ? bulletDia.hashCode() : 0);
        result = 31 * result + (coLength != null ? coLength.hashCode() : 0);
        result = 31 * result + (chgWgt != null ? chgWgt.hashCode() : 0);
        result = 31 * result + (trimLength != null ? trimLength.hashCode() : 0);
        return result;
    }

    /**
     * Shows only id and caliber, e.g. "Id: a1 and caliber: 9mm", with a null caliber printed as
     * "null". Entries that differ in other fields print identically.
     */
    @Override
    public String toString() {
        return "Id: " + getId() + " and caliber: " + getCaliber();
    }
}
