/*
 * Singleton registry that maps each objectType string to its concrete graphics class, and
 * GsonGraphicsAdapter uses it to choose a class. Each registered key equals the getObjectType
 * value of the class it maps to.
 */
package com.evbetia.player.model.graphics;

import com.evbetia.player.util.ClassFactory;

public class GraphicsDataFactory extends ClassFactory<String, IGraphicsData> {

	/**
	 * Created eagerly when the class loads, so all five registrations are done before getInstance
	 * can return the instance.
	 */
	private static GraphicsDataFactory instance = new GraphicsDataFactory();
	
	private GraphicsDataFactory() {
		registerClass("SolidColor", SolidFillData.class);
		registerClass("LinearGradient", LinearGradientData.class);
		registerClass("RadialGradient", RadialGradientData.class);
		registerClass("SolidColorStroke", SolidStrokeData.class);
		registerClass("SolidColorDash", DashStrokeData.class);
	}
	
	public static GraphicsDataFactory getInstance() {
		return instance;
	}

}
