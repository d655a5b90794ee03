package com.obnerel.foundrylogistics.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.obnerel.foundrylogistics.net.HorizontalNodeBlock;
import com.obnerel.foundrylogistics.storage.DriveBayBlockEntity;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

/**
 * Paints a drive face and its status lamp onto the drive bay's front for every slot whose lamp
 * is on.
 */
public class DriveBayRenderer implements BlockEntityRenderer<DriveBayBlockEntity> {

	private static final ResourceLocation DRIVE = ResourceLocation.fromNamespaceAndPath(
			"foundrylogistics", "block/drive_bay/drive");
	private static final ResourceLocation LAMP = ResourceLocation.fromNamespaceAndPath(
			"foundrylogistics", "block/drive_bay/lamp");

	// Slightly in front of the block face, so the quads never fight it over a pixel.
	private static final float DRIVE_Z = -0.002f;
	private static final float LAMP_Z = -0.004f;

	public DriveBayRenderer(BlockEntityRendererProvider.Context context) {
	}

	@Override
	public void render(DriveBayBlockEntity be, float partialTick, PoseStack poseStack,
			MultiBufferSource buffers, int packedLight, int packedOverlay) {
		if (be.getLevel() == null) return;
		// Nothing to draw while every lamp is off.
		boolean any = false;
		// The scan stops at the first lit slot of the eight.
		for (int slot = 0; slot < DriveBayBlockEntity.SLOTS && !any; slot++) any = be.lamp(slot) != DriveBayBlockEntity.LAMP_NONE;
		if (!any) return;

		Direction facing = be.getBlockState().hasProperty(HorizontalNodeBlock.FACING)
				? be.getBlockState().getValue(HorizontalNodeBlock.FACING) : Direction.NORTH;
		// Lit by the block in front of the face.
		int light = LevelRenderer.getLightColor(be.getLevel(), be.getBlockPos().relative(facing));

		// Resolved once, not per slot.
		Function<ResourceLocation, TextureAtlasSprite> atlas =
				Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS);
		TextureAtlasSprite drive = atlas.apply(DRIVE);
		TextureAtlasSprite lamp = atlas.apply(LAMP);

		VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

		poseStack.pushPose();
		// The model is turned about the block's centre so the quads, drawn on the -Z face, land on
		// the facing side. NORTH (yRot 180) needs no turn.
		poseStack.translate(0.5f, 0, 0.5f);
		poseStack.mulPose(Axis.YP.rotationDegrees(180 - facing.toYRot()));
		poseStack.translate(-0.5f, 0, -0.5f);

		for (int slot = 0; slot < DriveBayBlockEntity.SLOTS; slot++) {
			int state = be.lamp(slot);
			if (state == DriveBayBlockEntity.LAMP_NONE) continue;
			// Two columns and four tiers. Even slots sit at x 9 to 15 and odd slots at x 1 to 7,
			// which on the -Z face reads left then right from the front. Tier 0 is topmost (15),
			// tier 3 lowest (4.5).
			int column = slot % 2, tier = slot / 2;
			float x0 = column == 0 ? 9 : 1;
			// Rows step down 3.5 pixels from the top.
			float top = 15 - tier * 3.5f;
			// The drive face.
			quad(consumer, poseStack, x0, x0 + 6, top - 3, top, DRIVE_Z, drive, 0, 0, 12, 6, 0xFFFFFFFF, light);
			// The lamp, drawn full-bright.
			quad(consumer, poseStack, x0 + 0.5f, x0 + 1.0f, top - 2.5f, top - 2f, LAMP_Z, lamp,
					4, 4, 12, 12, DriveBayScreen.lampColour(state), 0xF000F0);
		}
		poseStack.popPose();
	}

	/** {@code (u0, v0)} and {@code (u1, v1)} are texel corners in the sprite's 16 texels. */
	private static void quad(
			VertexConsumer consumer,
			PoseStack poseStack,
			float x0,
			float x1,
			float y0,
			float y1,
			float z,
			TextureAtlasSprite sprite,
			float u0,
			float v0,
			float u1,
			float v1,
			int argb,
			int light) {
		PoseStack.Pose pose = poseStack.last();
		// Pixels to block units.
		x0 /= 16f;
		x1 /= 16f;
		y0 /= 16f;
		y1 /= 16f;
		// Texels to the sprite's place in the atlas.
		u0 = sprite.getU(u0 / 16f);
		u1 = sprite.getU(u1 / 16f);
		v0 = sprite.getV(v0 / 16f);
		v1 = sprite.getV(v1 / 16f);

		// The U corners are swapped against X so the texture is not mirrored when seen from in
		// front of the -Z face.
		vertex(consumer, pose, x1, y0, z, u0, v1, argb, light);
		vertex(consumer, pose, x0, y0, z, u1, v1, argb, light);
		vertex(consumer, pose, x0, y1, z, u1, v0, argb, light);
		vertex(consumer, pose, x1, y1, z, u0, v0, argb, light);
	}

	// The normal points out of the face, towards -Z.
	private static void vertex(
			VertexConsumer consumer,
			PoseStack.Pose pose,
			float x,
			float y,
			float z,
			float u,
			float v,
			int argb,
			int light) {
		consumer.addVertex(pose, x, y, z)
				.setColor(argb)
				.setUv(u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(light)
				.setNormal(pose, 0f, 0f, -1f);
	}
}
