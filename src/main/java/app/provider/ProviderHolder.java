/*
 * Provider subclass whose only addition is a public TaskDispatcher field, null until a caller sets
 * it.
 */
package app.provider;

import base.ProviderBase;

import config.ConfigurableProvider;

import tasks.TaskDispatcher;

public final class ProviderHolder extends ProviderBase implements ConfigurableProvider {
    public TaskDispatcher dispatcher;
}
