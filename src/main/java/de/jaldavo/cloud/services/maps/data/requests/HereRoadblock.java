/*
 * Holds one road restriction as plain fields: an operation, restriction type, layer, a polyline of
 * coordinate arrays, a direction flag and a string attribute map. The no-argument constructor sets
 * the defaults (restrict, access, truck restriction layer, both directions, empty collections).
 * The shape constructor runs it first so those defaults stay, then puts in the caller's list and
 * adds a truck vehicle type to the map. Getters return the live collections, so callers that edit
 * them change this object.
 */
package de.jaldavo.cloud.services.maps.data.requests;

import de.jaldavo.cloud.services.maps.data.enums.ELayer;
import de.jaldavo.cloud.services.maps.data.enums.EOverlayDescriptionFormat;
import de.jaldavo.cloud.services.maps.data.enums.ERestrictType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HereRoadblock {

	private EOverlayDescriptionFormat op;

	private ERestrictType type;

	private ELayer layer;

	private List<Double[]> shape;

	private boolean bidirectional;

	private Map<String, String> data;

	public HereRoadblock() {
		this.op = EOverlayDescriptionFormat.restrict;
		this.type = ERestrictType.access;
		this.layer = ELayer.TRUCK_RESTR_FCN;
		this.shape = new ArrayList<>();
		this.bidirectional = true;
		this.data = new HashMap<>();
	}

	public HereRoadblock(List<Double[]> shape) {
		// Must come first: it creates the map used on the next lines, and without it the put would
		// hit a null map and throw.
		this();
		// Keeps the caller's list object itself, so later edits to that list show up here.
		this.shape = shape;
		this.data.put("VEHICLE_TYPES", "truck");
	}

	public EOverlayDescriptionFormat getOp() {
		return op;
	}

	public void setOp(EOverlayDescriptionFormat op) {
		this.op = op;
	}

	public ERestrictType getType() {
		return type;
	}

	public void setType(ERestrictType type) {
		this.type = type;
	}

	public ELayer getLayer() {
		return layer;
	}

	public void setLayer(ELayer layer) {
		this.layer = layer;
	}

	public List<Double[]> getShape() {
		return shape;
	}

	public void setShape(List<Double[]> shape) {
		this.shape = shape;
	}

	public boolean isBidirectional() {
		return bidirectional;
	}

	public void setBidirectional(boolean bidirectional) {
		this.bidirectional = bidirectional;
	}

	public Map<String, String> getData() {
		return data;
	}

	public void setData(Map<String, String> data) {
		this.data = data;
	}

}
