/*
 * Holds per-layer export options as a nested context whose annotated fields carry the defaults:
 * enabled, name and group "?", visible, pickable, all metadata and compact textures.
 */
package com.talmetra.formats.webgl;

import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cejournal.annotation.CEMember;

@Deprecated
public class WebGLExportLayerSettings
{
	@CEContainer
	@Deprecated
	public static class LayerContext
	{
		/**
		 * Each enum below keeps a readable label that toString returns in place of the constant
		 * name, so HALFSIZE shows as "Half-Sized".
		 */
		public enum TextureOutput
		{
			HIGH("High"), MEDIUM("Medium"), LOW("Low"), HALFSIZE("Half-Sized"), COMPACT("Compact"), ORIGINAL("Original"), NO_TEXTURES("No Textures");

			private final String label;

			TextureOutput(String label)
			{
				this.label = label;
			}

			public String toString()
			{
				return label;
			}
		}

		public enum Metadata
		{
			ALL("All Metadata"), ATTRIBUTES("Object Attributes"), REPORTS("Reports"), NONE("No Metadata");

			private final String label;

			Metadata(String label)
			{
				this.label = label;
			}

			public String toString()
			{
				return label;
			}
		}

		public enum LayerState
		{
			VISIBLE("Visible"), HIDDEN("Hidden"), BACKDROP("Backdrop");

			private final String label;

			LayerState(String label)
			{
				this.label = label;
			}

			public String toString()
			{
				return label;
			}
		}

		public enum Interaction
		{
			PICKABLE("Pickable"), LOCKED("Locked");

			private final String label;

			Interaction(String label)
			{
				this.label = label;
			}

			public String toString()
			{
				return label;
			}
		}

		@CEMember
		boolean enabled = true;

		@CEMember
		String layerName = "?";
		@CEMember
		String layerGroup = "?";

		@CEMember
		LayerState layerState = LayerState.VISIBLE;
		@CEMember
		Interaction interaction = Interaction.PICKABLE;
		@CEMember
		Metadata metadata = Metadata.ALL;
		@CEMember
		TextureOutput textures = TextureOutput.COMPACT;

		/**
		 * Leaves every field at its declared default.
		 */
		public LayerContext()
		{
		}

		/**
		 * Reads nothing from the journal, so the field defaults still apply after this
		 * constructor.
		 */
		public LayerContext(CEJournal journal)
		{
		}
	}
}
