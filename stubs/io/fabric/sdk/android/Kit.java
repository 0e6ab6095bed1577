// Stand-in for Fabric's Kit (crash-reporting vendor SDK): a part of Fabric that Fabric.with
// starts; here kits send nothing anywhere.
package io.fabric.sdk.android;

public abstract class Kit {
}
