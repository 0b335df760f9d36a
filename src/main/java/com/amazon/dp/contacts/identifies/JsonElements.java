/*
 * Defines JSON field names as string constants; the class holds no state or methods and gives each
 * key one fixed spelling.
 */
package com.amazon.dp.contacts.identifies;

/**
 * List of constants for JSON elements.
 *
 */
public final class JsonElements
{
    /**
     * List of common JSON items.
     */
    public static final String DIGITAL_ENTITY_ID = "digitalEntityId";
    public static final String ATTRIBUTES = "attributes";
    public static final String FACETID = "facetId";
    /**
     * The key is the bare "label", one letter away from LABELS below, so the two are easy to swap.
     */
    public static final String FACET_LABEL = "label";
    public static final String CONTENT_TYPE = "contentType";
    public static final String BYTES = "bytes";
    public static final String SENSOR_DATA = "sensorData";
    public static final String DIGITAL_ENTITY = "digitalEntity";
    public static final String PROCESS_TYPE = "processType";
    public static final String DIGITAL_ENTITY_LIST = "digitalEntityList";
    public static final String SCENEID = "sceneId";
    public static final String LABELS = "labels";
    public static final String CONFIDENCE = "confidence";
    /**
     * Unlike the camel-case keys around it, this value uses an underscore, so it cannot be rebuilt
     * from the constant's name.
     */
    public static final String REGION2D = "region_2d";
    /**
     * The coordinate keys are single bare letters, with nothing in them tying them to a region.
     */
    public static final String REGION_X = "x";
    public static final String REGION_Y = "y";
    public static final String SCENE = "scene";
    public static final String FACETS = "facets";
    public static final String SCENE_CONTEXT = "sceneContext";
    public static final String DIGITAL_ENTITY_WITH_SCENE_CONTEXT_LIST = "digitalEntityWithSceneContextList";
    public static final String MATCHES = "matches";
    public static final String CORRELATION = "correlation";
    public static final String FACET_LABEL_LIST = "facetLabelList";
}
