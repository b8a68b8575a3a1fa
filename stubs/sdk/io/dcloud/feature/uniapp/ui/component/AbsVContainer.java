/* Stand-in for the uni-app host SDK: the container a component is placed in (nothing here reads it). */
package io.dcloud.feature.uniapp.ui.component;

public class AbsVContainer {
}
